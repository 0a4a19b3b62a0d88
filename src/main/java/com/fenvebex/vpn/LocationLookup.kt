/*
 * Returns the first location with a matching id, or null if none matches or anything throws.
 */
package com.fenvebex.vpn

fun findLocation(id: String): BootstrapClient.LocationInfo? =
    runCatching { BootstrapClient.locations().firstOrNull { it.id == id } }.getOrNull()
