package com.fenvebex.vpn

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject

/** Parsed AmneziaWG client config. */
data class ParsedAmneziaWg(
    val privateKey: String,
    val address: String,
    val dns: List<String>, // [] = none
    val mtu: Int?, // null = omitted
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
    val allowedIps: List<String>,
    val persistentKeepalive: Int?, // null = omitted
)

internal object AmneziaWg {

    /** Parses a user [input] into a ParsedAmneziaWg or throws AmneziaWgParseError.
     * Input may be a `.conf` ([Interface]...) or an Amnezia `vpn://` URL. */
    fun parse(input: String): ParsedAmneziaWg {
        val s = input.trim()
        if (s.startsWith(VPN_URL_PREFIX)) return parseVpnUrl(s)
        // Detect by first meaningful line: skip blanks/comments.
        run {
            // Only the first non-blank, non-# line decides, and it must equal "[Interface]" after
            // trimming; any other line breaks out to the throw, and empty or comment-only input
            // reaches it too.
            for (line in s.split(Regex("\\r?\\n"))) {
                val t = line.trim()
                if (t.isEmpty() || t.startsWith("#")) continue
                if (t == "[Interface]") return parseConf(s)
                break
            }
        }
        throw AmneziaWgParseError("input must start with [Interface] (.conf) or vpn:// (Amnezia URL)")
    }

    // MARK: - vpn:// (Amnezia) path — base64 JSON → its embedded .conf text.

    private const val VPN_URL_PREFIX = "vpn://"

    private fun parseVpnUrl(url: String): ParsedAmneziaWg {
        var b64 = url.substring(VPN_URL_PREFIX.length)
        // Re-pad to a multiple of 4, then swap url-safe chars (-/_ → +//).
        val pad = (4 - b64.length % 4) % 4
        b64 += "=".repeat(pad)
        b64 = b64.replace('-', '+').replace('_', '/')

        val jsonText = try {
            String(Base64.decode(b64, Base64.DEFAULT))
        } catch (e: Exception) {
            throw AmneziaWgParseError("vpn:// payload is not valid base64")
        }

        // A payload that decodes but is not JSON is reported as a parse error too.
        val root = try {
            JSONObject(jsonText)
        } catch (e: JSONException) {
            throw AmneziaWgParseError("vpn:// payload is not valid JSON")
        }
        // optJSONArray yields null both when the key is absent and when it is not an array, so
        // either case fails here.
        val containers = root.optJSONArray("containers")
            ?: throw AmneziaWgParseError("vpn:// payload missing 'containers'")

        var awg: JSONObject? = null
        // The first entry whose "container" equals "amnezia-awg" ends the search, even if it lacks
        // an "amnezia-awg" object; entries that are not objects are skipped.
        for (i in 0 until containers.length()) {
            val c = containers.optJSONObject(i) ?: continue
            if (c.optString("container") == "amnezia-awg") {
                awg = c.optJSONObject("amnezia-awg")
                break
            }
        }
        if (awg == null) throw AmneziaWgParseError("no amnezia-awg container")

        // One more layer of JSON.
        val lastConfigStr = awg.optString("last_config")
        // last_config holds JSON as a string, so it is parsed a second time. A missing, empty or
        // non-JSON last_config is a parse error.
        val conf = try {
            JSONObject(lastConfigStr).optString("config")
        } catch (e: JSONException) {
            throw AmneziaWgParseError("last_config is not valid JSON")
        }
        if (conf.isEmpty()) {
            throw AmneziaWgParseError("last_config.config (WireGuard text) missing")
        }
        // The embedded text skips the first-line check in parse, so a missing section surfaces as
        // section's error instead.
        return parseConf(conf)
    }

    // MARK: - conf ([Interface] / [Peer]) path.

    private fun parseConf(text: String): ParsedAmneziaWg {
        // Interface is read first, so when both sections are bad the [Interface] error is the one
        // reported.
        val iface = section(text, "Interface")
        val peer = section(text, "Peer")

        // MTU and PersistentKeepalive are optional: absent gives null, but a present value, even
        // an empty one, must pass intStrict.
        val mtuStr = iface["MTU"]
        val keepaliveStr = peer["PersistentKeepalive"]

        // H1 to H4 are kept as strings and checked only for being non-empty; the J and S values
        // must be non-negative integers.
        return ParsedAmneziaWg(
            privateKey = req(iface, "PrivateKey", "Interface"),
            address = req(iface, "Address", "Interface"),
            dns = (iface["DNS"] ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() },
            mtu = mtuStr?.let { intStrict(it, "MTU") },
            jc = intStrict(req(iface, "Jc", "Interface"), "Jc"),
            jmin = intStrict(req(iface, "Jmin", "Interface"), "Jmin"),
            jmax = intStrict(req(iface, "Jmax", "Interface"), "Jmax"),
            s1 = intStrict(req(iface, "S1", "Interface"), "S1"),
            s2 = intStrict(req(iface, "S2", "Interface"), "S2"),
            s3 = intStrict(req(iface, "S3", "Interface"), "S3"),
            s4 = intStrict(req(iface, "S4", "Interface"), "S4"),
            h1 = req(iface, "H1", "Interface"),
            h2 = req(iface, "H2", "Interface"),
            h3 = req(iface, "H3", "Interface"),
            h4 = req(iface, "H4", "Interface"),
            peerPublicKey = req(peer, "PublicKey", "Peer"),
            presharedKey = req(peer, "PresharedKey", "Peer"),
            endpointHost = parseEndpoint(req(peer, "Endpoint", "Peer")).first,
            endpointPort = parseEndpoint(req(peer, "Endpoint", "Peer")).second,
            allowedIps = req(peer, "AllowedIPs", "Peer").split(",")
                .map { it.trim() }.filter { it.isNotEmpty() },
            persistentKeepalive = keepaliveStr?.let { intStrict(it, "PersistentKeepalive") },
        )
    }

    /** Extracts key=value pairs in the INI section named [name]. */
    private fun section(text: String, name: String): Map<String, String> {
        val m = mutableMapOf<String, String>()
        var inSection = false
        val header = "[$name]"
        for (line in text.split(Regex("\\r?\\n"))) {
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#")) continue
            // Any bracketed line switches sections, and a repeated [Interface] header re-enters
            // and merges into the same map.
            if (t.startsWith("[") && t.endsWith("]")) {
                inSection = (t == header)
                continue
            }
            if (!inSection) continue
            // Splitting at the first '=' keeps base64 padding, so "PrivateKey = abc=" gives key
            // "PrivateKey" and value "abc=".
            val eq = t.indexOf('=')
            if (eq == -1) continue
            val key = t.substring(0, eq).trim()
            if (key.isEmpty()) continue
            val value = t.substring(eq + 1).trim()
            m[key] = value // duplicate keys: last wins
        }
        // A header with no key lines is treated the same as a missing section.
        if (m.isEmpty()) throw AmneziaWgParseError("section [$name] missing or empty")
        return m
    }

    /**
     * An empty value such as "Address =" counts as missing.
     */
    private fun req(m: Map<String, String>, key: String, section: String): String =
        m[key]?.takeIf { it.isNotEmpty() }
            ?: throw AmneziaWgParseError("missing required key '$key' in [$section]")

    /**
     * "-1" parses but fails the >= 0 test, and out-of-range text such as "99999999999" gives null
     * and fails too.
     */
    private fun intStrict(s: String, key: String): Int =
        s.toIntOrNull()?.takeIf { it >= 0 }
            ?: throw AmneziaWgParseError("'$key' must be a non-negative integer, got: $s")

    private fun parseEndpoint(s: String): Pair<String, Int> {
        var host: String
        val portStr: String
        // "[::1]:51820" gives close = 4, host "::1", and close + 2 skips "]:" to leave "51820".
        if (s.startsWith("[")) {
            // IPv6 literal: [addr]:port
            val close = s.indexOf(']')
            if (close == -1) throw AmneziaWgParseError("IPv6 Endpoint missing closing bracket")
            host = s.substring(1, close)
            if (close + 1 >= s.length || s[close + 1] != ':') {
                throw AmneziaWgParseError("Endpoint IPv6 host needs :port")
            }
            portStr = s.substring(close + 2)
        } else {
            // Splitting at the last colon lets "a:b:51820" yield host "a:b" and port 51820.
            val colon = s.lastIndexOf(':')
            if (colon == -1) throw AmneziaWgParseError("Endpoint must be host:port")
            host = s.substring(0, colon)
            portStr = s.substring(colon + 1)
        }
        if (host.isEmpty()) throw AmneziaWgParseError("Endpoint empty host")
        val port = portStr.toIntOrNull()
            ?: throw AmneziaWgParseError("Endpoint invalid port: $portStr")
        // The port must be 1 to 65535, so "host:0" and "host:70000" both parse as integers but
        // fail here.
        if (port < 1 || port > 65535) throw AmneziaWgParseError("Endpoint invalid port: $portStr")
        return host to port
    }
}
