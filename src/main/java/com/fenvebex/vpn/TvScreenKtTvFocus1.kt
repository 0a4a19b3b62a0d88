/*
 * Provides a private TV focus modifier that keeps focus in Compose state and switches a rounded
 * border between visible and hidden.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Draws a rounded primary-colored border while the element (or a child) has focus. */
private fun Modifier.tvFocus(): Modifier = composed {
    // Created inside composed, so each element using the modifier remembers its own focus flag.
    var focused by remember { mutableStateOf(false) }
    // Each focus change rewrites the flag, so the border below recomposes with the new width and
    // color.
    onFocusChanged { focused = it.hasFocus }
        .border(
            width = if (focused) 3.dp else 0.dp,
            color = if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
            shape = RoundedCornerShape(12.dp),
        )
}
