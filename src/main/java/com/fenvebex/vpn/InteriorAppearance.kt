/*
 * Pairs the interior theme mode with the callback that changes it.
 */
package com.fenvebex.vpn

data class InteriorAppearance(
    val mode: InteriorThemeMode,
    val onModeChange: (InteriorThemeMode) -> Unit,
)
