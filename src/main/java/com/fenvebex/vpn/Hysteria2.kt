package com.fenvebex.vpn

/**
 * Разбор ссылок share-формата hy2:// / hysteria2:// протокола Hysteria2.
 *
 * Формат:
 *   hy2://<password>@<host>:<port>[?obfs=salamander&obfs-password=X&sni=H&insecure=0&alpn=h3#remark]
 *
 * Настройки передаются в query (obfs, sni, insecure, alpn), имя — во fragment,
 * поэтому результат разбора — отдельная модель (см. [Parsed]).
 */
object Hysteria2 {

    /** Обфускация трафика: тип (например, salamander) и её пароль. */
    data class Obfs(val type: String, val password: String)

    /** Результат разбора; [insecure]=true = "пропустить проверку сертификата". */
    data class Parsed(
        val password: String,
        val host: String,
        val port: Int,
        val remark: String,
        val sni: String,
        val insecure: Boolean,
        val alpn: List<String>,
        val obfs: Obfs?,
    )

    class ParseError(message: String) : IllegalArgumentException("Некорректная ссылка hy2://: $message")

    fun isHysteria2Url(raw: String): Boolean {
        val s = raw.trim().lowercase()
        return s.startsWith("hy2://") || s.startsWith("hysteria2://")
    }

    fun parse(raw: String): Parsed {
        val s = raw.trim()
        val scheme = when {
            s.lowercase().startsWith("hysteria2://") -> "hysteria2://"
            s.lowercase().startsWith("hy2://") -> "hy2://"
            else -> throw ParseError("ожидалась схема hy2:// или hysteria2://")
        }
        var body = s.substring(scheme.length)
        if (body.isEmpty()) throw ParseError("после схемы ничего нет")

        // fragment (#remark)
        val hash = body.indexOf('#')
        var remark = ""
        if (hash != -1) {
            // URLDecoder also turns '+' into a space; on a malformed %-escape the raw text is kept
            // instead of failing.
            remark = runCatching { java.net.URLDecoder.decode(body.substring(hash + 1), "UTF-8") }
                .getOrElse { body.substring(hash + 1) }
            body = body.substring(0, hash)
        }

        // query (?obfs=...&sni=...)
        val q = body.indexOf('?')
        // The fragment is cut before the query, so a '?' inside the remark is not mistaken for the
        // query start.
        val query = if (q != -1) { val qs = body.substring(q + 1); body = body.substring(0, q); qs } else ""

        // userinfo@host:port — пароль СЛЕВА от последнего @
        val at = body.lastIndexOf('@')
        if (at == -1) throw ParseError("не указан пароль перед @")
        // A '+' in the password is a literal plus, as in base64-style secrets, not a space.
        val password = runCatching { java.net.URLDecoder.decode(body.substring(0, at).replace("+", "%2B"), "UTF-8") }
            .getOrElse { body.substring(0, at) }
        if (password.isEmpty()) throw ParseError("пустой пароль")

        val (host, port) = splitHostPort(body.substring(at + 1))
        val params = parseQuery(query)

        val obfs = when (val mode = params["obfs"]?.trim()?.lowercase()) {
            null, "", "none" -> null
            "salamander" -> {
                val opw = params["obfs-password"] ?: params["obfs_password"] ?: ""
                if (opw.isEmpty()) throw ParseError("obfs=salamander без obfs-password")
                Obfs("salamander", opw)
            }
            else -> throw ParseError("неизвестный obfs: $mode")
        }

        val sni = params["sni"]?.trim().orEmpty().ifEmpty { host }
        // Any value other than "1" or "true" (case-insensitive) means certificate checking stays
        // on.
        val insecure = params["insecure"]?.trim()?.lowercase() in setOf("1", "true")
        val alpn = params["alpn"]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

        return Parsed(password, host, port, remark, sni, insecure, alpn, obfs)
    }

    private fun parseQuery(query: String): Map<String, String> {
        val out = linkedMapOf<String, String>()
        // Pairs without '=' are dropped; a repeated key keeps its last value; only values are
        // decoded, keys are not, and a '+' in a value stays a plus.
        for (pair in query.split("&").filter { "=" in it }) {
            val k = pair.substringBefore("=")
            val v = pair.substringAfter("=")
            out[k] = runCatching { java.net.URLDecoder.decode(v.replace("+", "%2B"), "UTF-8") }.getOrElse { v }
        }
        return out
    }

    private fun splitHostPort(hostPort: String): Pair<String, Int> {
        val host: String
        val portStr: String
        if (hostPort.startsWith("[")) {
            val rb = hostPort.indexOf(']')
            if (rb == -1) throw ParseError("у адреса IPv6 нет закрывающей скобки")
            // Brackets are stripped, so "[::1]:443" yields host "::1".
            host = hostPort.substring(1, rb)
            if (rb + 1 >= hostPort.length || hostPort[rb + 1] != ':') throw ParseError("после адреса IPv6 нет :порта")
            portStr = hostPort.substring(rb + 2)
        } else {
            // The last ':' is used, so an unbracketed IPv6 address keeps all but its final group
            // as the host.
            val lastColon = hostPort.lastIndexOf(':')
            if (lastColon == -1) throw ParseError("не указан :порт")
            host = hostPort.substring(0, lastColon)
            portStr = hostPort.substring(lastColon + 1)
        }
        if (host.isEmpty()) throw ParseError("пустой хост")
        // Non-numeric, empty or overflowing port text and values outside 1..65535 all raise
        // ParseError.
        val port = portStr.toIntOrNull() ?: throw ParseError("недопустимый порт: $portStr")
        if (port !in 1..65535) throw ParseError("недопустимый порт: $portStr")
        return host to port
    }

}
