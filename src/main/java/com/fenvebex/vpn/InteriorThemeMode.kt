/*
 * Interior theme choices: fixed dark, fixed light, or following the device.
 */
package com.fenvebex.vpn

enum class InteriorThemeMode {
    DARK,
    LIGHT,
    SYSTEM,
}
