/*
 * Immutable profile value; location, country and city default to empty strings.
 */
package com.fenvebex.vpn

data class Profile(
    val kind: String,
    val name: String,
    val rawConfig: String,
    val locationId: String = "",
    val country: String = "", val city: String = "",
)
