package com.fenvebex.vpn

object QuickNodes {
    const val PREFIX = "quick:"
    val ALL: List<Profile> = emptyList()

    // Measured throughput in Mbps.
    val MEASURED_MBPS: Map<String, Double> = emptyMap()

    fun isQuick(p: Profile) = p.locationId.startsWith(PREFIX)

    // AmneziaWG and Hysteria2 carry their own channel encryption; any other kind
    // counts as encrypted only if its URI names a security other than "none".
    fun channelEncrypted(p: Profile): Boolean {
        if (p.kind == "amneziawg" || p.kind == "hysteria2") return true
        val q = p.rawConfig.substringAfter('?', "").substringBefore('#')
        val sec = q.split("&").firstOrNull { it.startsWith("security=") }
            ?.substringAfter("=")
        // A missing security parameter counts as unencrypted, the same as "none".
        return sec != null && sec != "none"
    }
}
