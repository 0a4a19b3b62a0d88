/*
 * Renders the same label as OnboardingPrivateCabinetText, in the supplied white and with no
 * explicit font size, so the inherited style applies.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class OnboardingPrivateCabinetTextAlt(
    private val white: Color
) {
    @Composable
    fun RowScope.Content() {
        Text("Личный кабинет", color = white)
    }
}
