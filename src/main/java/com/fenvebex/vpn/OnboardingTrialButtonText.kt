/*
 * Shows the free trial label inside a row with no color set, so it takes the surrounding content
 * color, sized by the television flag.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class OnboardingTrialButtonText(
    private val television: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // Television gives 18.sp, otherwise 14.sp.
        Text("Попробовать бесплатно", fontSize = if (television) { 18.sp } else { 14.sp })
    }
}
