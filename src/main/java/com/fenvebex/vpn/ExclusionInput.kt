package com.fenvebex.vpn

import kotlin.text.RegexOption

internal object ExclusionInput {
    // Normalizes a user-entered host, address or http(s) URL (optionally with a port) to a
    // lowercase ASCII domain, a dotted IPv4 address or a bracketed IPv6 address. Anything
    // ambiguous is rejected instead of guessing what the user meant.
    fun normalize(raw: String): String? {
        val value = raw.trim()
        if (value.isEmpty() || value.length > 4_096) return null
        if (value.any { it.isWhitespace() || it == '\\' }) return null

        var remainder =
            if (Regex("""^[a-z][a-z0-9+.-]*://""", RegexOption.IGNORE_CASE).containsMatchIn(value)) {
                if (!Regex("""^https?://""", RegexOption.IGNORE_CASE).containsMatchIn(value)) return null
                Regex("""^https?://""", RegexOption.IGNORE_CASE).replaceFirst(value, "")
            } else {
                value.removePrefix("//").removePrefix("*.").removePrefix(".")
            }
        val authorityEnd = remainder.indexOfAny(charArrayOf('/', '?', '#'))
        if (authorityEnd >= 0) remainder = remainder.substring(0, authorityEnd)
        if (remainder.isEmpty() || remainder.any { it == '@' || it == '%' }) return null

        if (remainder.startsWith("[")) {
            val match = Regex("""\[([0-9a-f:.]+)](?::([0-9]+))?""", RegexOption.IGNORE_CASE).matchEntire(remainder)
                ?: return null
            if (match.groupValues[2].isNotEmpty() && !validPort(match.groupValues[2])) return null
            val bare = match.groupValues[1].lowercase()
            if (!bare.contains(':')) return null
            val parsed = runCatching { java.net.InetAddress.getByName(bare) }.getOrNull()
            return if (parsed is java.net.Inet6Address) "[$bare]" else null
        }

        val parts = remainder.split(':')
        if (parts.size > 2 || (parts.size == 2 && !validPort(parts[1]))) return null
        val host = parts[0].removeSuffix(".")
        if (host.isEmpty() || host.length > 253) return null

        // A host made only of digits and dots must be a canonical IPv4 address — never
        // downgrade one into a garbage domain.
        if (host.all { it.isDigit() || it == '.' }) {
            if (!Regex("""[0-9]{1,3}(?:\.[0-9]{1,3}){3}""").matches(host)) return null
            val octets = host.split('.')
            if (octets.any { octet ->
                    val number = octet.toIntOrNull()
                    number == null || number > 255 || number.toString() != octet
                }
            ) {
                return null
            }
            return host
        }

        val ascii =
            runCatching { java.net.IDN.toASCII(host, java.net.IDN.USE_STD3_ASCII_RULES).lowercase() }
                .getOrNull() ?: return null
        if (ascii.length > 253) return null
        val labels = ascii.split('.')
        return if (labels.all { Regex("""[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?""").matches(it) }) {
            ascii
        } else {
            null
        }
    }

    // True for anything shaped like an IP literal: any colon (IPv6) or the IPv4 pattern.
    fun isIP(value: String): Boolean =
        value.contains(':') || Regex("""[0-9]{1,3}(?:\.[0-9]{1,3}){3}""").matches(value)

    private fun validPort(value: String): Boolean {
        if (!value.all { it in '0'..'9' }) return false
        val number = value.toIntOrNull() ?: 0
        return number in 1..65535
    }
}
