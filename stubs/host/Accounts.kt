// Stand-in for the backend's account side (part of BackendStandIn): e-mail sign-in, subscription,
// bootstrap with per-device profiles, devices, locations, location-refresh receipts and the update
// manifest with its file. Test code only; every reply is computed from the in-memory state.
package com.fenvebex.vpn.standin

import com.fenvebex.vpn.standin.BackendStandIn.Account
import com.fenvebex.vpn.standin.BackendStandIn.lock
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object Accounts {
    private val s = BackendStandIn

    fun serve(call: Call) = synchronized(lock) {
        val p = call.path
        when {
            call.method == "POST" && p == "/api/auth/request" -> authRequest(call)
            call.method == "POST" && p == "/api/auth/verify" -> authVerify(call)
            call.method == "POST" && p == "/api/v1/subscription" -> subscription(call)
            call.method == "POST" && p == "/api/v1/bootstrap" -> bootstrap(call)
            call.method == "GET" && p == "/api/v1/devices" -> listDevices(call)
            call.method == "GET" && p == "/api/v1/locations" -> call.json(200, JSONObject().put("locations", JSONArray(
                s.locations.map {
                    JSONObject().put("id", it.id).put("country", it.country).put("city", it.city)
                        .put("label", "${it.city}, ${it.country}").put("status", it.status)
                        .put("vantage", "control-plane").put("host", it.host)
                },
            )))
            p.startsWith("/api/v1/devices/") -> device(call, p.removePrefix("/api/v1/devices/"))
            else -> call.error(404, "not_found")
        }
    }

    private fun authRequest(call: Call) {
        val b = call.body
        val email = b.optString("email").trim().lowercase()
        val code = b.optString("access_code")
        val intent = b.optString("intent")
        val installation = b.optString("installation_id").takeIf { it.isNotBlank() }
        val owner = s.accounts.values.firstOrNull { it.email == email }
        val refusal = when {
            b.opt("consent") != true -> 400 to "consent_required"
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> 400 to "email_required"
            code.isNotBlank() -> s.accounts[code].let {
                when {
                    it == null -> 400 to "invalid_access_code"
                    it.revoked -> 403 to "account_revoked"
                    it.email != null && it.email != email -> 409 to "account_already_linked"
                    owner != null && owner !== it -> 409 to "email_has_account"
                    else -> null
                }
            }
            owner?.revoked == true -> 403 to "account_revoked"
            intent == "trial" && owner != null -> 409 to "trial_unavailable"
            intent == "trial" && installation != null && installation in s.trialInstallations -> 409 to "trial_device_used"
            intent != "" && intent != "trial" && owner == null -> 404 to "account_not_found"
            else -> null
        }
        if (refusal != null) return call.error(refusal.first, refusal.second)
        val challenge = BackendStandIn.Challenge(UUID.randomUUID().toString(), email, code, installation)
        s.challenges[challenge.id] = challenge
        s.sendMail(email, "Код для входа в Fenvebex VPN: ${challenge.code}")
        call.json(200, JSONObject().put("challenge_id", challenge.id).put("retry_after", 60))
    }

    private fun authVerify(call: Call) {
        val challenge = s.challenges[call.body.optString("challenge_id")]
            ?: return call.error(400, "invalid_login_code")
        // A wrong code keeps the challenge for another try, as the client expects.
        if (call.body.optString("code") != challenge.code) return call.error(401, "invalid_login_code")
        s.challenges.remove(challenge.id)
        val linked = s.accounts[challenge.accessCode]
        var account = linked ?: s.accounts.values.firstOrNull { it.email == challenge.email }
        val created = account == null
        if (account == null) {
            if (challenge.installation != null && challenge.installation in s.trialInstallations) {
                return call.error(409, "trial_device_used")
            }
            account = s.newAccount(challenge.email, trial = true)
            challenge.installation?.let { account.installation = it; s.trialInstallations[it] = account.invite }
        }
        account.email = challenge.email
        call.json(200, JSONObject()
            .put("invite_code", account.invite)
            .put("user_id", account.userId)
            .put("trial", account.trial)
            .put("account_state", if (created) "created" else "existing")
            .put("subscription", JSONObject().put("status", status(account)).put("expires_at", expiry(account))))
    }

    private fun expiry(a: Account) = a.expiresAt?.toString().orEmpty()

    /** active / expiring (paid, under 3 days left) / expired / none (never paid, no trial). */
    fun status(a: Account, now: Instant = Instant.now()): String {
        val end = a.expiresAt
        return when {
            a.revoked -> "expired"
            end == null || !a.paid && !a.trial -> "none"
            !end.isAfter(now) -> "expired"
            a.paid && Duration.between(now, end) < Duration.ofDays(3) -> "expiring"
            else -> "active"
        }
    }

    private fun subscription(call: Call) {
        val a = s.accounts[call.body.optString("code").trim()] ?: return call.error(404, "invite_not_found")
        val now = Instant.now()
        val end = a.expiresAt
        val o = JSONObject()
            .put("status", status(a, now))
            .put("plan", a.plan)
            .put("expires_at", expiry(a))
            .put("days_left", if (end == null || !end.isAfter(now)) 0 else (Duration.between(now, end).toHours() + 23) / 24)
            .put("renew_url", "https://edge.vpn-main.example/account/renew")
            .put("email_linked", a.email != null)
            .put("admin_access", JSONObject().put("active", a.adminUntil?.isAfter(now) == true)
                .put("expires_at", a.adminUntil?.toString().orEmpty()))
        if (a.trial) {
            val available = (a.trafficLimit - a.trafficUsed).coerceAtLeast(0)
            o.put("trial_traffic", JSONObject()
                .put("expires_at", expiry(a))
                .put("term_expired", end != null && !end.isAfter(now))
                .put("known", true)
                .put("limit_bytes", a.trafficLimit)
                .put("available_bytes", available)
                .put("measured_bytes", a.trafficUsed)
                .put("uncertain_bytes", 0)
                .put("stranded_bytes", 0)
                .put("exhausted", available == 0L)
                .put("access_blocked", a.revoked)
                .put("access_state", if (a.revoked) "revoked" else "active"))
        }
        call.json(200, o)
    }

    private fun bootstrap(call: Call) {
        val b = call.body
        val a = s.accounts[b.optString("invite_code").trim()] ?: return call.error(404, "invite_not_found")
        val installation = b.optString("installation_id")
        when {
            a.revoked -> return call.error(410, "invite_revoked")
            a.trial && installation.isNotBlank() && s.trialInstallations[installation].let { it != null && it != a.invite } ->
                return call.error(409, "trial_device_used")
            status(a) == "expired" || status(a) == "none" -> return call.error(410, "subscription_expired")
            a.trial && a.trafficUsed >= a.trafficLimit -> return call.error(410, "trial_quota_exhausted")
        }
        if (a.trial && installation.isNotBlank()) s.trialInstallations[installation] = a.invite
        val now = Instant.now()
        val active = a.devices.values.filter { it.status == "active" }
        var device = a.devices[b.optString("device_id")]?.takeIf { it.status == "active" }
        if (device == null) {
            if (active.size >= a.deviceLimit) {
                return call.json(429, JSONObject().put("error", "too_many_devices").put("limit", a.deviceLimit)
                    .put("devices", JSONArray(active.map(::deviceJson))))
            }
            device = BackendStandIn.Device("dev-" + s.token(8), b.optString("device_name").ifBlank { "android" }, now)
            a.devices[device.id] = device
        }
        device.lastSeen = now
        val offered = s.locations.filter { it.status == "up" }
        val profiles = JSONArray()
        for (location in offered) for (kind in listOf("vless", "hysteria2", "amneziawg")) {
            profiles.put(JSONObject()
                .put("kind", kind)
                .put("name", "${location.city} · ${label(kind)}")
                .put("raw_config", Profiles.raw(kind, location, "${a.invite}|${device.id}|${location.id}"))
                .put("location_id", location.id)
                .put("country", location.country)
                .put("city", location.city))
        }
        call.json(200, JSONObject().put("device_id", device.id).put("profiles", profiles).put("locations_offered", offered.size))
    }

    private fun label(kind: String) = when (kind) {
        "amneziawg" -> "AmneziaWG"
        "hysteria2" -> "Hysteria2"
        else -> "VLESS+Reality"
    }

    private fun deviceJson(d: BackendStandIn.Device) = JSONObject().put("device_id", d.id).put("status", d.status)
        .put("name", d.name).put("registered_at", d.registeredAt.toString()).put("last_seen_at", d.lastSeen.toString())

    private fun listDevices(call: Call) {
        val a = s.accounts[call.query["invite_code"].orEmpty()] ?: return call.error(404, "invite_not_found")
        if (a.revoked) return call.error(410, "invite_revoked")
        call.json(200, JSONObject().put("devices", JSONArray(a.devices.values.map(::deviceJson))))
    }

    private fun device(call: Call, rest: String) {
        val id = URLDecoder.decode(rest.removeSuffix("/name"), "UTF-8")
        if (call.method == "DELETE") {
            val a = s.accounts[call.query["invite_code"].orEmpty()] ?: return call.error(404, "invite_not_found")
            // Revoking an unknown or already revoked device is done too, so queued revocations drain.
            a.devices[id]?.status = "revoked"
            return call.json(200, JSONObject().put("ok", true))
        }
        if (call.method != "PUT" || !rest.endsWith("/name")) return call.error(404, "not_found")
        val a = s.accounts[call.body.optString("invite_code").trim()] ?: return call.error(404, "invite_not_found")
        val name = call.body.optString("name").trim()
        if (name.isEmpty() || name.codePointCount(0, name.length) > 64 || name.any { it == '\n' || it == '\r' }) {
            return call.error(400, "invalid_device_name")
        }
        val device = a.devices[id]?.takeIf { it.status == "active" } ?: return call.error(404, "device_not_found")
        device.name = name
        call.json(200, JSONObject().put("name", name))
    }

    /** Receipts and polls of the location-refresh channel; finals close an operation once. */
    fun locationRefresh(call: Call) = synchronized(lock) {
        val invite = call.header("X-Aegis-Access-Code").orEmpty()
        if (invite !in s.accounts) return@synchronized call.error(401, "invalid_access_code")
        val b = call.body
        val device = b.optString("device_id")
        val phase = b.optString("phase")
        if (phase == "poll") {
            val op = s.refreshOps.values.firstOrNull { it.invite == invite && it.device == device && it.phase == "requested" }
            return@synchronized call.json(200, JSONObject().apply { op?.let { put("operation_id", it.id) } })
        }
        if (phase !in setOf("received", "started", "applied", "partial", "failed")) return@synchronized call.error(400, "invalid_phase")
        val id = b.optString("operation_id")
        // A manual refresh brings its own id, which the server learns here.
        val op = s.refreshOps.getOrPut(id) { BackendStandIn.RefreshOp(id, invite, device) }
        if (op.invite != invite) return@synchronized call.error(403, "forbidden")
        if (op.phase !in setOf("applied", "partial", "failed")) {
            op.phase = phase
            op.received = b.optInt("received")
            op.offered = b.optInt("offered")
            op.reason = b.optString("reason")
        }
        call.json(200, JSONObject().put("ok", true))
    }

    /** The update manifest (200 when a newer version is published, else 204) and its file. */
    fun update(call: Call) {
        val u = synchronized(lock) { s.update }
        if (call.path.startsWith("/api/v1/update/")) {
            val current = call.path.substringAfterLast('/')
            if (u == null || !newer(u.version, current)) return call.send(204, ByteArray(0), "application/json")
            return call.json(200, JSONObject().put("version", u.version).put("sha256", u.sha256).put("notes", u.notes)
                .put("url", "https://${call.host}/downloads/fenvebex-${URLEncoder.encode(u.version, "UTF-8")}.apk"))
        }
        if (u == null || call.path != "/downloads/fenvebex-${u.version}.apk") return call.error(404, "not_found")
        val total = u.bytes.size
        val etag = "\"${u.sha256.take(32)}\""
        call.ex.responseHeaders.set("ETag", etag)
        call.ex.responseHeaders.set("Accept-Ranges", "bytes")
        // Only an open-ended "bytes=N-" range is honoured. A closed, suffix or multi-part Range
        // gets the whole file with 200, which HTTP allows a server to do.
        val from = Regex("bytes=(\\d+)-").matchEntire(call.header("Range").orEmpty())?.groupValues?.get(1)?.toLongOrNull()
        // An If-Range that is not this ETag, such as a date or an older file's tag, gets the whole
        // file instead of a part, as HTTP prescribes.
        val sameFile = call.header("If-Range").let { it == null || it == etag }
        if (from != null && sameFile) {
            if (from >= total) {
                call.ex.responseHeaders.set("Content-Range", "bytes */$total")
                return call.send(416, ByteArray(0), "application/octet-stream")
            }
            call.ex.responseHeaders.set("Content-Range", "bytes $from-${total - 1}/$total")
            return call.send(206, u.bytes.copyOfRange(from.toInt(), total), "application/vnd.android.package-archive")
        }
        val cut = synchronized(lock) { s.cutAfter.also { s.cutAfter = -1 } }
        if (cut < 0) return call.send(200, u.bytes, "application/vnd.android.package-archive")
        // A dropped connection: the full length is promised, part is sent, then the exchange ends.
        call.ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        call.ex.sendResponseHeaders(200, total.toLong())
        call.ex.responseBody.write(u.bytes, 0, cut)
        call.ex.responseBody.flush()
    }

    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}

/** Raw configs in the formats the app's parsers read (SingBoxConfig, Hysteria2, AmneziaWg). */
internal object Profiles {
    fun raw(kind: String, location: BackendStandIn.Location, seed: String): String {
        val key = { part: String -> MessageDigest.getInstance("SHA-256").digest("$seed|$part".toByteArray()) }
        val b64 = { part: String -> Base64.getEncoder().encodeToString(key(part)) }
        val name = URLEncoder.encode(location.city, "UTF-8")
        return when (kind) {
            "hysteria2" -> "hy2://${hex(key("hy2")).take(24)}@${location.host}:8443?sni=${location.host}" +
                "&obfs=salamander&obfs-password=${hex(key("obfs")).take(16)}&alpn=h3#$name"
            "amneziawg" -> {
                val k = key("addr")
                """
                [Interface]
                PrivateKey = ${b64("private")}
                Address = 10.8.${k[0].toInt() and 0xff}.${(k[1].toInt() and 0xfd) + 2}/32
                DNS = 1.1.1.1
                Jc = 4
                Jmin = 40
                Jmax = 70
                S1 = 52
                S2 = 16
                S3 = 0
                S4 = 0
                H1 = 1018402193
                H2 = 1448734103
                H3 = 2112345678
                H4 = 1822222222
                [Peer]
                PublicKey = ${b64("peer")}
                PresharedKey = ${b64("psk")}
                Endpoint = ${location.host}:51820
                AllowedIPs = 0.0.0.0/0, ::/0
                PersistentKeepalive = 25
                """.trimIndent()
            }
            else -> {
                val uuid = UUID.nameUUIDFromBytes(key("uuid"))
                val pbk = Base64.getUrlEncoder().withoutPadding().encodeToString(key("pbk"))
                "vless://$uuid@${location.host}:443?type=tcp&security=reality&sni=${location.host}" +
                    "&fp=chrome&pbk=$pbk&sid=${hex(key("sid")).take(8)}&flow=xtls-rprx-vision#$name"
            }
        }
    }
}
