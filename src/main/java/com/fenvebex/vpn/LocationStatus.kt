package com.fenvebex.vpn

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

/**
 * Turns a location's raw status verdict ("up" / "down" / "unknown", as seen
 * from a given vantage such as control-plane or ru-edge) into a short human
 * label.
 *
 * It also measures a client-local ping to a location: the TCP connect time
 * to the location's own endpoint. Results that round down to 0 ms are
 * treated as no reading.
 */
object LocationStatus {
    data class Verdict(val status: String, val vantage: String)

    /** A short Russian label for a [Verdict], including where it was checked from. */
    fun describe(v: Verdict?): String {
        /**
         * A null verdict and an "unknown" status read the same, so callers need not normalise
         * first.
         */
        if (v == null || v.status == "unknown") return "состояние неизвестно"
        val who = when (v.vantage) {
            "control-plane" -> " · проверено из Европы"
            "ru-edge" -> " · проверено из России"
            "" -> ""
            else -> " · проверено: ${v.vantage}"
        }
        /**
         * Any status other than "up" reads as not responding here, while shortLabel gives "нет
         * данных" for anything but "up" or "down".
         */
        val verb = if (v.status == "up") "работает" else "не отвечает"
        return verb + who
    }

    fun shortLabel(v: Verdict?): String = when (v?.status) {
        "up" -> "работает"
        "down" -> "не отвечает"
        else -> "нет данных"
    }

    /** Clamp a status string to a known value. */
    fun normaliseStatus(raw: String?): String = when (raw) {
        "up" -> "up"
        "down" -> "down"
        else -> "unknown"
    }

    /**
     * TCP connect time to the location's endpoint, in ms, or null when the
     * location has no usable endpoint or the connect fails. Blocking; call
     * it off the main thread.
     */
    fun measurePing(profile: Profile, timeoutMs: Int = 4000): Int? {
        val ep = endpointOf(profile) ?: return null
        return try {
            val start = System.nanoTime()
            Socket().use { sock ->
                sock.connect(InetSocketAddress(ep.first, ep.second), timeoutMs)
            }
            // Integer division truncates, so a 0.9 ms connect becomes 0 and is reported as null
            // rather than 0.
            val ms = ((System.nanoTime() - start) / 1_000_000).toInt()
            // Anything under 1 ms is not a real round trip.
            if (ms <= 0) null else ms
        } catch (_: Exception) {
            // Timeouts, refusals and unresolved hosts all end here as null, the same as having no
            // endpoint.
            null
        }
    }

    /**
     * The (host, port) a location is reached over, read per protocol family:
     *  - amneziawg: from the wg-quick `Endpoint` line.
     *  - hysteria2: from the Hysteria2 URI parse.
     *  - any other: the host and port of the raw config URI (443 if no port).
     *
     * Non-throwing: a malformed or absent endpoint returns null.
     */
    fun endpointOf(profile: Profile): Pair<String, Int>? {
        return try {
            if (profile.kind == "hysteria2") {
                val p = Hysteria2.parse(profile.rawConfig)
                p.host to p.port
            } else if (profile.kind == "amneziawg") {
                // Only the first line starting with "Endpoint" and holding "=" is used, compared
                // without regard to case.
                val endpoint = profile.rawConfig.lineSequence()
                    .map { it.trim() }
                    .firstOrNull { it.startsWith("Endpoint", ignoreCase = true) && it.contains('=') }
                    ?.substringAfter('=')?.trim()
                // The port is taken after the last colon, so a bracketed IPv6 endpoint like
                // "[::1]:51820" yields host "[::1]" and port 51820.
                val host = endpoint?.substringBeforeLast(':')?.trim()
                val port = endpoint?.substringAfterLast(':')?.trim()?.toIntOrNull()
                if (host.isNullOrBlank() || port == null) null else host to port
            } else {
                val uri = URI(profile.rawConfig.trim())
                val host = uri.host
                val port = if (uri.port > 0) uri.port else 443
                if (host.isNullOrBlank()) null else host to port
            }
        } catch (_: Exception) {
            null
        }
    }
}
