/*
 * Shows the login label inside a row in the supplied white, with the television flag choosing its
 * font size.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private class OnboardingLoginButtonText(
    private val white: Color,
    private val television: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // Television gives 18.sp, otherwise 14.sp.
        Text("Войти", color = white, fontSize = if (television) { 18.sp } else { 14.sp })
    }
}
