/*
 * Shows the label for transferring earlier access inside a row, in a fixed color rather than a
 * passed one, sized by the television flag.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

private class OnboardingTransferText(
    private val television: Boolean
) {
    @Composable
    fun RowScope.Content() {
        // Television gives 18.sp, otherwise 10.sp.
        Text("Перенести прежний доступ", color = Color(0xFF71717A), fontSize = if (television) { 18.sp } else { 10.sp })
    }
}
