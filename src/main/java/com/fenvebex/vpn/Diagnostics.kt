package com.fenvebex.vpn

import android.content.Context
import android.net.VpnService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Runs the chain of checks that decides whether a connection can exist, in
 * order, and returns one line per link, so the person using the app can tell
 * where it broke.
 *
 * The checks include DNS lookups and socket timeouts, so call this off the
 * main thread.
 */
object Diagnostics {

    enum class Status { OK, FAIL, WARN, INFO }

    data class Check(val title: String, val status: Status, val detail: String)

    fun run(ctx: Context, connected: Boolean, pingMs: Int): List<Check> {
        val out = ArrayList<Check>(12)

        out += Check("Версия приложения", Status.INFO, "2.3.10")

        // 1. Consent. If the check itself fails, it is reported as granted.
        val granted = runCatching { VpnService.prepare(ctx) == null }.getOrDefault(true)
        out += if (granted) {
            Check("Разрешение на подключение", Status.OK, "выдано")
        } else {
            Check("Разрешение на подключение", Status.FAIL,
                "не выдано — система запросит его при подключении")
        }

        // 2. Config
        val all = ProfileStore.profiles(ctx)
        /**
         * An out-of-range active index gives null, and the active-choice, location-server lines
         * are then left out.
         */
        val active = all.getOrNull(ProfileStore.activeIndex(ctx))
        // Quick nodes are left out of the profile count.
        val imported = all.filter { !QuickNodes.isQuick(it) }
        if (imported.isEmpty()) {
            out += Check("Профили", Status.FAIL, "не загружены — войдите по почте")
        } else {
            // Locations are counted by locationId, falling back to country when it is blank.
            val locs = imported.map { it.locationId.ifBlank { it.country } }
                .distinct().size
            out += Check("Профили", Status.OK, "${imported.size} шт., локаций: $locs")
        }
        if (active != null) {
            out += Check("Активный выбор", Status.INFO,
                Locations.titleOf(active) + " · " + Locations.protocolLabel(active.kind))
        }

        // 3. Reachability of the bootstrap servers. The primary decides the
        // verdict; secondary channels that don't answer are only reported as
        // failures when the primary doesn't answer either.
        val probes = runCatching { BootstrapClient.probeAll() }
            .getOrDefault(emptyList())
        /**
         * Computed before the loop so each secondary's verdict can depend on the primary whatever
         * order the probes come in.
         */
        val primaryWorks = probes.any { it.primary && it.ok }
        for (p in probes) {
            when {
                p.primary -> out += Check("Сервер входа · ${p.host}",
                    if (p.ok) Status.OK else Status.FAIL, p.detail)
                p.ok -> out += Check("Запасной канал · ${p.host}", Status.INFO,
                    "доступен (в работе не используется)")
                // Dark here, but the primary answers.
                primaryWorks -> out += Check("Запасной канал · ${p.host}", Status.INFO,
                    "закрыт в этой сети — и не нужен: основной отвечает")
                else -> out += Check("Запасной канал · ${p.host}", Status.FAIL, p.detail)
            }
        }
        /**
         * An empty probe list, including one from a failed probeAll, adds no verdict line, because
         * nothing was actually tested.
         */
        if (probes.isNotEmpty() && probes.none { it.ok }) {
            out += Check("Вывод", Status.FAIL,
                "сеть не пускает ни к одному адресу — смените сеть или включите мобильный интернет")
        }

        // 4. The actual server for the chosen location.
        if (active != null) {
            out += exitCheck(active)
        }

        // 5. Tunnel state, and whether it's actually passing traffic
        out += if (connected) {
            Check("Туннель", Status.OK, "поднят")
        } else {
            Check("Туннель", Status.INFO, "не подключён")
        }
        if (connected) {
            // A ping of zero or less counts as no measurement.
            out += if (pingMs > 0) {
                Check("Задержка через туннель", Status.OK, "$pingMs мс")
            } else {
                // Connected but dead is the half-broken state; say so explicitly.
                Check("Задержка через туннель", Status.WARN,
                    "нет замера — трафик может не проходить")
            }
        }

        // 5b. RU-bypass: the setting and whether its address list is unpacked.
        val ruBypass = Settings.geoipRu(ctx)
        /**
         * The address list is only checked when the setting is on; a null result means it could
         * not be made ready.
         */
        val geoipRuPath = if (ruBypass) GeoipAsset.ensure(ctx) else null
        out += when {
            !ruBypass -> Check("Прямой доступ к РФ-адресам", Status.INFO,
                "выключен в настройках")
            geoipRuPath != null -> Check("Прямой доступ к РФ-адресам", Status.OK,
                "список загружен")
            else -> Check("Прямой доступ к РФ-адресам", Status.FAIL,
                "список не распакован — переустановите приложение")
        }

        /**
         * Only the latest error is shown, passed through sanitize so addresses don't leave the
         * device in a report.
         */
        FenvebexVpnService.lastError?.let { e ->
            out += Check("Последняя ошибка", Status.FAIL, sanitize(e))
        }

        return out
    }

    /**
     * Checks the server of the chosen location: resolves its name and, for
     * VLESS, opens a plain TCP connection to it.
     */
    private fun exitCheck(p: Profile): Check {
        // A config whose host and port can't be read is reported as INFO, not FAIL, so it never
        // counts as a broken link.
        val (host, port) = hostPort(p) ?: return Check("Сервер локации", Status.INFO,
            "адрес не разобран")

        // Resolve first.
        val addr = runCatching { InetAddress.getByName(host) }.getOrNull()
            ?: return Check("Сервер локации", Status.FAIL,
                "имя не разрешается — проверьте DNS")

        // The timer starts after name resolution, so the reported time covers only the TCP
        // connect.
        val started = System.currentTimeMillis()
        // Only VLESS gets the TCP-connect probe.
        if (p.kind != "vless") {
            return Check("Сервер локации", Status.INFO,
                "адрес известен; этот тип подключения проверке не поддаётся")
        }
        return try {
            // The connect attempt gives up after 5000 ms; a timeout, refusal or any other
            // exception is reported as unreachable.
            Socket().use { s -> s.connect(InetSocketAddress(addr, port), 5000) }
            Check("Сервер локации", Status.OK,
                "доступен за ${System.currentTimeMillis() - started} мс")
        } catch (e: Exception) {
            Check("Сервер локации", Status.FAIL,
                "недоступен на порту $port — сеть не пропускает или сервер не отвечает")
        }
    }

    // Returns null when the host and port can't be read from the config.
    internal fun hostPort(p: Profile): Pair<String, Int>? {
        val kind = p.kind
        val rawHostPort: String? = when {
            kind == "vless" -> {
                Regex("^vless://[^@]+@([^/?#]+)").find(p.rawConfig)?.groupValues?.get(1)
            }
            kind == "hysteria2" -> runCatching { Hysteria2.parse(p.rawConfig) }
                .getOrNull()?.let { "${it.host}:${it.port}" }
            else -> Regex("(?m)^Endpoint\\s*=\\s*(\\S+)").find(p.rawConfig)?.groupValues?.get(1)
        }
        if (rawHostPort == null) return null
        // The last colon separates the port, so a bracketed IPv6 such as "[2001:db8::1]:443"
        // splits into "2001:db8::1" and 443 once the brackets are trimmed.
        val i = rawHostPort.lastIndexOf(':')
        // No colon, or a colon at the very start, means there is no host part to use.
        if (i <= 0) return null
        val port = rawHostPort.substring(i + 1).toIntOrNull() ?: return null
        val host = rawHostPort.substring(0, i).trim('[', ']')
        return host to port
    }

    internal fun sanitize(msg: String): String {
        // Last errors can contain `dial tcp 203.0.113.1:443` and host names;
        // strip anything that *looks* like an address before this text gets
        // pasted into a bug report.
        var s = msg
        s = s.replace(Regex("""\b(?:dial|read|write)\s+(?:tcp|udp)\d?\s+[^\s]+"""), "соединение")
        // Host names with a dot and a letter-only last label, and an optional port, become a
        // placeholder; the dial/read/write pass runs first so those whole phrases collapse to one
        // word instead of leaving fragments.
        s = s.replace(Regex("""\b[\w.-]+\.[a-zA-Z]{2,}(?::\d+)?\b"""), "‹адрес›")
        // Dotted IPv4 addresses have a numeric last part, so the host-name pattern above does not
        // catch them; this pass does.
        s = s.replace(Regex("""\b\d{1,3}(?:\.\d{1,3}){3}(?::\d+)?\b"""), "‹адрес›")
        // The result is capped at 400 characters whatever the length of the input.
        return s.take(400)
    }

    /**
     * Produces plain text for copying, one line per check, with a fixed-width mark per status.
     */
    fun asText(checks: List<Check>): String {
        val sb = StringBuilder("Aegis — диагностика\n\n")
        for (c in checks) {
            val mark = when (c.status) {
                Status.OK -> "[ ок ]"
                Status.FAIL -> "[ !! ]"
                Status.WARN -> "[ ?? ]"
                Status.INFO -> "[    ]"
            }
            sb.append("$mark ${c.title}: ${c.detail}\n")
        }
        return sb.toString()
    }
}
