package com.fenvebex.vpn

/**
 * Only mtu and persistentKeepalive are nullable, so a missing value stays distinct from zero;
 * every other field must be supplied.
 */
data class ParsedAmneziaWg(
    val privateKey: String,
    val address: String,
    val dns: List<String>,
    val mtu: Int?,
    val jc: Int,
    val jmin: Int,
    val jmax: Int,
    val s1: Int,
    val s2: Int,
    val s3: Int,
    val s4: Int,
    val h1: String,
    val h2: String,
    val h3: String,
    val h4: String,
    val peerPublicKey: String,
    val presharedKey: String,
    val endpointHost: String,
    val endpointPort: Int,
    val allowedIPs: List<String>,
    val persistentKeepalive: Int?
)
