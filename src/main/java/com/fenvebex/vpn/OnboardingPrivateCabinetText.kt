/*
 * Shows the personal account label inside a row in the supplied white, with no font size set, so
 * the inherited text style decides it.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class OnboardingPrivateCabinetText(
    private val white: Color
) {
    @Composable
    fun RowScope.Content() {
        Text("Личный кабинет", color = white)
    }
}
