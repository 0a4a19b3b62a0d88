/*
 * Shows the onboarding back label inside a row, colored with the supplied gray, with the
 * television flag choosing its font size.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private class OnboardingBackButtonText(
    private val television: Boolean,
    private val gray: Color
) {
    @Composable
    fun RowScope.Content() {
        // Television gives 18.sp, otherwise 11.sp.
        Text("← Назад", color = gray, fontSize = if (television) { 18.sp } else { 11.sp })
    }
}
