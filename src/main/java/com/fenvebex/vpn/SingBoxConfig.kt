package com.fenvebex.vpn

import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Рендерит sing-box config из VLESS-ссылки, Hysteria2-ссылки или AmneziaWG-конфига.
 *
 * Архитектура: TUN-инбаунд — весь трафик устройства идёт в VPN. Один
 * proxy-аутбаунд (или awg-эндпоинт) `vpn-out`, прямое соединение как direct, плюс
 * опциональный `latency-probe` (urltest).
 */
object SingBoxConfig {

    /** Tag proxy-аутбаунда (или awg-эндпоинта); на него указывают `final` роута и detour DNS. */
    const val VPN_TAG = "vpn-out"

    /** Tag urltest-зонда латентности. */
    const val PING_TAG = "latency-probe"

    /**
     * Only fatal-level messages are logged.
     */
    private fun logBlock(): JSONObject = JSONObject()
        .put("level", "fatal")
        .put("disabled", false)

    private fun experimentalBlock(): JSONObject = JSONObject()
        .put("clash_api", JSONObject().put("external_controller", ""))

    /**
     * Any four dot-separated groups of one to three digits, or any string containing a colon,
     * counts as a literal and skips DNS; everything else is looked up.
     */
    private fun isIpLiteral(host: String): Boolean =
        host.matches(Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) || host.contains(':')

    /**
     * Two daemon threads and a queue of two serve every host lookup. With both threads busy and
     * two tasks queued, AbortPolicy makes submit throw RejectedExecutionException, so a fifth
     * concurrent lookup fails at once instead of waiting.
     */
    private val resolver = ThreadPoolExecutor(
        2,
        2,
        0,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(2),
        ThreadFactory { runnable ->
            Thread(runnable, "aegis-endpoint-resolver").apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy(),
    )

    /** Резолвит хост в первый IPv4-адрес; заменяемо внутри модуля. */
    internal var endpointLookup: (String) -> String = { host ->
        InetAddress.getAllByName(host)
            .firstOrNull { it is Inet4Address }
            ?.hostAddress
            ?: error("endpoint_resolution_failed")
    }

    /** Резолвит хост в IPv4 с общим таймаутом. IP-литерал возвращаем как есть. */
    private fun resolveIpv4(
        host: String,
        timeoutMs: Long = 3_000,
    ): String {
        if (isIpLiteral(host)) return host
        // The lookup runs on the pool so the caller can bound its time. A failure inside
        // endpointLookup reaches the renderer from get as ExecutionException, and an expired limit
        // as TimeoutException.
        val future = resolver.submit<String> { endpointLookup(host) }
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // Cancelling in finally interrupts a lookup still running after a timeout, which frees
            // its pool thread. On a completed future it does nothing.
            future.cancel(true)
        }
    }

    /**
     * A single UDP resolver on port 53 is reached through VPN_TAG, so DNS queries leave via the
     * tunnel. Answers are restricted to IPv4.
     */
    private fun dnsBlock(dnsIp: String): JSONObject = JSONObject()
        .put(
            "servers",
            JSONArray().put(
                JSONObject()
                    .put("tag", "vpn-dns")
                    .put("type", "udp")
                    .put("server", dnsIp)
                    .put("server_port", 53)
                    .put("detour", VPN_TAG),
            ),
        )
        .put("final", "vpn-dns")
        .put("strategy", "ipv4_only")

    private fun tunBlock(opts: Opts): JSONArray = JSONArray().put(
        JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("address", JSONArray().put("172.18.0.1/30").put("fdfe:dcba:9876::1/126"))
            .apply {
                // Split-tunnel: исключаем из VPN перечисленные приложения;
                // пустой список = никаких исключений.
                val apps = opts.excludeApps.map { it.trim() }.filter { it.isNotEmpty() }
                // Names are trimmed and blank ones dropped first, so a list like ["", " "] omits
                // exclude_package entirely.
                if (apps.isNotEmpty()) put("exclude_package", JSONArray(apps))
            }
            .put("auto_route", true)
            .put("strict_route", false)
            .put("mtu", 9000)
            .put("stack", "system"),
    )

    private fun routeBlock(opts: Opts): JSONObject = JSONObject().apply {
        // GUI-исключения ("Исключить из VPN"). Точные домены → domain_suffix,
        // IP-литералы → ip_cidr, оба направлены в direct. Правила идут ПЕРЕД
        // final, чтобы исключённый трафик уходил мимо туннеля.
        val geoipPath = opts.geoipRuPath
        // Порядок правил:
        //   1. sniff,
        //   2. hijack-dns — ловим DNS,
        //   3. ip_is_private → direct — приватные адреса не идут в proxy,
        //   4. RU-split (geoip-ru) → direct — только если задан путь к rule-set,
        //   5. exclude_domains → direct,
        //   6. final → vpn-out.
        rule(
            JSONObject()
                .put("inbound", "tun-in")
                .put("action", "sniff"),
        )
        rule(
            JSONObject()
                .put("protocol", JSONArray().put("dns"))
                .put("action", "hijack-dns"),
        )
        rule(
            JSONObject()
                .put("ip_is_private", true)
                .put("outbound", "direct"),
        )
        // The geoip rule and its rule_set definition further down share the same non-blank check,
        // so the rule never references an undefined set.
        if (!geoipPath.isNullOrBlank()) {
            rule(
                JSONObject()
                    .put("rule_set", JSONArray().put("geoip-ru"))
                    .put("outbound", "direct"),
            )
        }
        // Entries that ExclusionInput.normalize maps to null are dropped. Duplicates are removed
        // after normalization, so two inputs that normalize alike yield one entry.
        val normalized = opts.excludeDomains.mapNotNull {
            ExclusionInput.normalize(it)
        }.distinct()
        val domains = normalized.filterNot { ExclusionInput.isIP(it) }
        val cidrs = normalized
            .filter { ExclusionInput.isIP(it) }
            .map { ip ->
                val bare = ip.removePrefix("[").removeSuffix("]")
                val prefix = if (bare.contains(':')) "/128" else "/32"
                bare + prefix
            }
        // Each exclusion rule is added only when it has entries.
        if (domains.isNotEmpty())
            rule(JSONObject().put("domain_suffix", JSONArray(domains)).put("outbound", "direct"))
        if (cidrs.isNotEmpty())
            rule(JSONObject().put("ip_cidr", JSONArray(cidrs)).put("outbound", "direct"))
        if (!geoipPath.isNullOrBlank()) {
            put(
                "rule_set",
                JSONArray().put(
                    JSONObject()
                        .put("type", "local")
                        .put("tag", "geoip-ru")
                        .put("format", "binary")
                        .put("path", geoipPath),
                ),
            )
        }
        // Traffic that matches no earlier rule goes to the tunnel tag.
        put("final", VPN_TAG)
        put("auto_detect_interface", true)
    }

    private fun JSONObject.rule(r: JSONObject) {
        // Appends to the existing rules array, creating it on the first call. Rules therefore keep
        // the order of the rule calls, which is the order they are matched in.
        optJSONArray("rules")?.put(r) ?: put("rules", JSONArray().put(r))
    }

    /**
     * Compares VPN_TAG and direct every 10 s. The route block never names PING_TAG, so user
     * traffic is never sent through this outbound.
     */
    private fun latencyProbe(): JSONObject = JSONObject()
        .put("type", "urltest")
        .put("tag", PING_TAG)
        .put("outbounds", JSONArray().put(VPN_TAG).put("direct"))
        .put("url", "http://cp.cloudflare.com/generate_204")
        .put("interval", "10s")

    /** Параметры рендера, отражающие выбор пользователя. */
    data class Opts(
        val dnsServer: String = "1.1.1.1",
        val probeLatency: Boolean = true,
        /**
         * Точные домены/IP, которые идут НЕ в VPN, а напрямую.
         * Пустой список = никаких исключений.
         */
        val excludeDomains: List<String> = emptyList(),
        /** Путь к geoip-ru.srs (binary). null → RU-split выключен. */
        val geoipRuPath: String? = null,
        /**
         * Split-tunnel: пакеты этих приложений НЕ заходят в TUN вообще —
         * на уровне TUN-инбаунда sing-box (exclude_package). Пустой список = никаких исключений.
         */
        val excludeApps: List<String> = emptyList(),
    )

    /** Выбирает рендер по типу профиля: "amneziawg", "hysteria2", иначе VLESS. */
    fun fromProfile(kind: String, rawConfig: String, opts: Opts = Opts()): String = when (kind) {
        "amneziawg" -> fromAwg(rawConfig, opts)
        "hysteria2" -> fromHysteria2(rawConfig, opts)
        else -> fromVless(rawConfig, opts)
    }

    /** Полный конфиг из VLESS-ссылки. */
    fun fromVless(vlessUrl: String, opts: Opts = Opts()): String {
        val v = parseVless(vlessUrl)

        val vless = buildVlessOutbound(v)

        val outbounds = JSONArray().put(vless)
            .put(JSONObject().put("type", "direct").put("tag", "direct"))
        // The probe references VPN_TAG and direct, and both are already in this array.
        if (opts.probeLatency) outbounds.put(latencyProbe())

        return JSONObject()
            .put("log", logBlock())
            .put("experimental", experimentalBlock())
            .put("dns", dnsBlock(opts.dnsServer))
            .put("inbounds", tunBlock(opts))
            .put("outbounds", outbounds)
            .put("route", routeBlock(opts))
            .toString()
    }

    /** Строит vless-аутбаунд из распарсенной ссылки, РЕЗОЛВЯ `server` в IPv4 IP. */
    private fun buildVlessOutbound(v: Vless): JSONObject {
        // Resolution happens during rendering, so a render can block up to 3 s and throws if the
        // host has no IPv4 address.
        val serverIp = resolveIpv4(v.host)
        val ob = JSONObject()
            .put("type", "vless")
            .put("tag", VPN_TAG)
            .put("server", serverIp)
            .put("server_port", v.port)
            .put("uuid", v.uuid)
        // A blank flow is treated as absent.
        val flow = v.params["flow"]?.takeIf { it.isNotBlank() }
        if (flow != null) ob.put("flow", flow)

        // Only ws and grpc produce a transport object; any other or missing type writes no
        // transport key.
        val tType = v.params["type"]
        if (tType == "ws") {
            val tr = JSONObject().put("type", "ws")
            v.params["path"]?.let { tr.put("path", it) }
            val host = v.params["host"] ?: if (serverIp != v.host) v.host else null
            if (host != null) tr.put("headers", JSONObject().put("Host", host))
            ob.put("transport", tr)
        } else if (tType == "grpc") {
            val tr = JSONObject().put("type", "grpc")
            v.params["serviceName"]?.let { tr.put("service_name", it) }
            ob.put("transport", tr)
        }

        // Any other security value, or none at all, leaves out the tls block.
        val security = v.params["security"]
        if (security == "tls" || security == "reality") {
            val tls = JSONObject().put("enabled", true)
            tls.put("server_name", v.params["sni"] ?: v.host) // SNI — оригинальный домен
            // A missing or blank fp adds no utls block.
            v.params["fp"]?.takeIf { it.isNotBlank() }?.let {
                tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", it))
            }
            if (security == "reality") {
                val r = JSONObject().put("enabled", true)
                // The reality public key and short id are copied only when the link has them.
                v.params["pbk"]?.let { r.put("public_key", it) }
                v.params["sid"]?.let { r.put("short_id", it) }
                tls.put("reality", r)
            }
            ob.put("tls", tls)
        }
        return ob
    }

    /**
     * uuid and host come straight from the URI. params holds URL-decoded values keyed by the raw
     * parameter name.
     */
    private data class Vless(val uuid: String, val host: String, val port: Int, val params: Map<String, String>)

    private fun parseVless(raw: String): Vless {
        require(raw.startsWith("vless://")) { "не vless:// ссылка" }
        /**
         * URI throws URISyntaxException on a malformed link.
         */
        val u = URI(raw)
        val uuid = u.userInfo ?: error("vless: нет uuid")
        val host = u.host ?: error("vless: нет host")
        val port = if (u.port > 0) u.port else 443
        val q = u.rawQuery ?: ""
        /**
         * Pairs without "=" are dropped, and only values are URL-decoded. Splitting with limit 2
         * keeps any later "=" in the value, and a repeated key keeps its last value. For example,
         * "a=1&b&a=x%3D" gives {a="x="}.
         */
        val params = q.split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        return Vless(uuid, host, port, params)
    }

    /**
     * Hysteria2-провайдер: рендерит клиентский sing-box конфиг для одной
     * ссылки. Архитектура совпадает с [fromVless]: один
     * hysteria2-outbound, тот же TUN-инбаунд, direct и опциональный urltest.
     *
     * Server в outbound'е резолвится в IPv4, как и в [buildVlessOutbound].
     * SNI идёт в tls.server_name.
     */
    fun fromHysteria2(rawUrl: String, opts: Opts = Opts()): String {
        val hy = Hysteria2.parse(rawUrl)
        // insecure and alpn are written only when set or non-empty.
        val tls = JSONObject().put("enabled", true).put("server_name", hy.sni)
        if (hy.insecure) tls.put("insecure", true)
        if (hy.alpn.isNotEmpty()) tls.put("alpn", JSONArray(hy.alpn))
        val outbound = JSONObject()
            .put("type", "hysteria2")
            .put("tag", VPN_TAG)
            .put("server", resolveIpv4(hy.host))
            .put("server_port", hy.port)
            .put("password", hy.password)
            .put("tls", tls)
        // The obfs block appears only when the parsed link has one.
        hy.obfs?.let { outbound.put("obfs", JSONObject().put("type", it.type).put("password", it.password)) }

        val outbounds = JSONArray().put(outbound)
            .put(JSONObject().put("type", "direct").put("tag", "direct"))
        if (opts.probeLatency) outbounds.put(latencyProbe())

        return JSONObject()
            .put("log", logBlock())
            .put("experimental", experimentalBlock())
            .put("dns", dnsBlock(opts.dnsServer))
            .put("inbounds", tunBlock(opts))
            .put("outbounds", outbounds)
            .put("route", routeBlock(opts))
            .toString()
    }

    /**
     * Рендер клиентского конфига WireGuard *через sing-box awg-endpoint* (S/H-поля)
     * из AmneziaWG-конфига, разобранного [AmneziaWg.parse].
     *
     * allowed_ips всегда full-tunnel. Адрес peer'а резолвится в IPv4.
     */
    fun fromAwg(rawConf: String, opts: Opts = Opts()): String {
        val p = AmneziaWg.parse(rawConf)
        val addr = p.address.substringBefore("/")

        // The tunnel is a sing-box endpoint rather than an outbound, tagged VPN_TAG. The DNS
        // detour, route final and probe therefore still point at it.
        val endpoint = JSONObject()
            .put("type", "awg")
            .put("tag", VPN_TAG)
            .put("address", JSONArray().put("$addr/32"))
            .put("private_key", p.privateKey)
            .put(
                "peers",
                JSONArray().put(
                    JSONObject()
                        .put("address", resolveIpv4(p.endpointHost))
                        .put("port", p.endpointPort)
                        .put("public_key", p.peerPublicKey)
                        .put("preshared_key", p.presharedKey)
                        .put("allowed_ips", JSONArray().put("0.0.0.0/0").put("::/0"))
                        .put("persistent_keepalive_interval", p.persistentKeepalive ?: 10),
                ),
            )
            .put("jc", p.jc)
            .put("jmin", p.jmin)
            .put("jmax", p.jmax)
            .put("s1", p.s1)
            .put("s2", p.s2)
            .put("s3", p.s3)
            .put("s4", p.s4)
            .put("h1", headerVal(p.h1))
            .put("h2", headerVal(p.h2))
            .put("h3", headerVal(p.h3))
            .put("h4", headerVal(p.h4))
        // mtu is written only when the config sets one.
        p.mtu?.let { endpoint.put("mtu", it) }

        // Outbounds hold only direct and the optional probe, because the tunnel lives under
        // endpoints.
        val outbounds = JSONArray().put(JSONObject().put("type", "direct").put("tag", "direct"))
        if (opts.probeLatency) outbounds.put(latencyProbe())

        return JSONObject()
            .put("log", logBlock())
            .put("experimental", experimentalBlock())
            .put("dns", dnsBlock(opts.dnsServer))
            .put("inbounds", tunBlock(opts))
            .put("outbounds", outbounds)
            .put("endpoints", JSONArray().put(endpoint))
            .put("route", routeBlock(opts))
            .toString()
    }

    /** H-поля в awg-endpoint sing-box: целое либо диапазон "lo-hi" строкой. */
    private fun headerVal(h: String): Any = if (h.contains("-")) h else (h.toIntOrNull() ?: h)
}
