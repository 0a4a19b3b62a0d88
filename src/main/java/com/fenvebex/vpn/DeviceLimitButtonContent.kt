/*
 * Draws a device choice's text as label and detail, marked with a check when this device is the
 * selected one.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeviceLimitButtonContent(
    private val device: BootstrapClient.DeviceInfo,
    private val label: String,
    private val detail: String,
    private val selected: MutableState<BootstrapClient.DeviceInfo>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The test uses DeviceInfo equality, so any device equal to selected.value shows the
        // check.
        Text("${if (selected.value == device) "✓ " else ""}$label · $detail")
    }
}
