package com.fenvebex.vpn

import androidx.compose.ui.graphics.Color

/**
 * Named color roles for the interior screens; light marks palettes meant for a light background
 * and defaults to false.
 */
private data class InteriorPalette(
    val text: Color,
    val textSoft: Color,
    val muted: Color,
    val subtle: Color,
    val border: Color,
    val raised: Color,
    val panel: Color,
    val structure: Color,
    val canvas: Color,
    val error: Color,
    val warning: Color,
    val success: Color,
    val errorContainer: Color,
    val light: Boolean = false,
)
