/*
 * Talks to the bootstrap servers over HTTPS. It covers email sign-in (request a code, then verify
 * it), exchanging an invite code for connection profiles and a device id, managing the account's
 * devices, and reading subscription and location data. Every network call goes through request,
 * which tries a list of base hosts in order under one time budget and returns the status, the body
 * and the host that answered. Email sign-in keeps state: requestEmailCode records in
 * challengeOrigins which host issued each challenge, and verifyEmailCode must be called later with
 * that challenge id so that verification goes only to that host. Error replies become user-facing
 * Russian messages in BootstrapException, and the server's error code is kept for callers.
 */
package com.fenvebex.vpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Клиент бутстрапа: обменивает приглашение на профили и device_id,
 * перебирая базовые хосты по порядку.
 */
object BootstrapClient {

    /**
     * The order matters: request tries these hosts from first to last by default, and probeAll
     * marks only the first entry as primary.
     */
    internal val BASES = listOf(
        "https://edge.vpn-main.example",
        "https://app.vpn-mirror.example",
        "https://api.vpn-main.example",
        "https://bootstrap.vpn-reserve.example",
    )

    /**
     * Email sign-in and subscription calls go only to these hosts. verifyEmailCode also rejects
     * any stored challenge whose host is not in this list.
     */
    internal val BUSINESS_BASES = listOf("https://edge.vpn-main.example", "https://app.vpn-mirror.example")

    internal val PRIMARY = BASES.first()
    /**
     * The time budget in milliseconds for one request call. One RequestDeadline is built from it
     * per call and shared by every host that call tries, so the budget is not reset for each host.
     */
    internal var requestBudgetMillis = 45_000L
    /**
     * The raw outcome of request. The base field records which host answered, which the email flow
     * needs in order to send verification back to that same host.
     */
    private data class Reply(val status: Int, val body: String, val base: String)
    /**
     * The record kept for one challenge: the issuing host, an expiry on the System.nanoTime scale,
     * and the installation id sent with the code request (or null), so that verify can send the
     * same id again.
     */
    private data class ChallengeOrigin(
        val base: String,
        val expiresAt: Long,
        val installation: String?,
    )
    /**
     * Maps each challenge id to its origin. Every access synchronizes on the map itself, and
     * insertion order lets requestEmailCode evict the oldest entry first.
     */
    private val challengeOrigins = LinkedHashMap<String, ChallengeOrigin>()

    /**
     * emailChallengeConsumed tells the caller whether the current challenge id can still be used
     * for another attempt. errorCode carries the server's error string, or is empty.
     */
    class BootstrapException(
        message: String,
        val emailChallengeConsumed: Boolean = false,
        val errorCode: String = "",
    ) : Exception(message)

    /**
     * Thrown by request when every host in the list has been skipped without a usable reply.
     */
    class UnreachableException(message: String) : Exception(message)

    /**
     * retryAfter comes from retry_after, defaults to 60 when the field is absent, and is clamped
     * to 0..3600.
     */
    data class EmailChallenge(val id: String, val retryAfter: Int)

    /**
     * inactive is true only when the subscription status is expired, and trialExpiresAt is filled
     * only when the trial flag is set.
     */
    data class EmailIdentity(
        val inviteCode: String,
        val trial: Boolean,
        val inactive: Boolean,
        val created: Boolean = false,
        val trialExpiresAt: String = "",
    )

    /**
     * Removes all whitespace and uppercases the rest, so " ab 12 " becomes "AB12". An empty input
     * stays empty.
     */
    internal fun normalizeAccessCode(raw: String): String =
        raw.filterNot(Char::isWhitespace).uppercase()

    /**
     * Only whitespace is removed and case is kept, so "12 34" becomes "1234".
     */
    internal fun normalizeEmailPin(raw: String): String =
        raw.filterNot(Char::isWhitespace)

    /**
     * Email endpoints always use replay = false, so the body is never resent to another host once
     * it may have reached a server. connectFallback still allows a move to the next host when the
     * failure happened before sending.
     */
    private fun emailPost(
        path: String,
        payload: JSONObject,
        bases: List<String>,
        connectFallback: Boolean,
    ): Reply = request(
        path = path,
        method = "POST",
        body = payload.toString().toByteArray(Charsets.UTF_8),
        bases = bases,
        replay = false,
        connectFallback = connectFallback,
    )

    /**
     * Turns an email endpoint reply into parsed JSON or a BootstrapException. A blank body counts
     * as an empty object, but a non-JSON body gives null. On an error status that null only means
     * there is no error code; on a 2xx it becomes a failure below.
     */
    private fun emailResult(reply: Reply, consumedTicket: Boolean = false): JSONObject {
        val body = if (reply.body.isBlank()) JSONObject() else runCatching { JSONObject(reply.body) }.getOrNull()
        if (reply.status !in 200..299) {
            // A missing error field or an unparsable body gives an empty code, which falls through
            // to the generic message.
            val code = body?.optString("error").orEmpty()
            val message = when (code) {
                "email_required" -> "Проверьте адрес электронной почты."
                "invalid_access_code" -> "Прежний код доступа не найден или больше не действует. Проверьте его или обратитесь в поддержку."
                "email_has_account" -> "На этой почте уже есть аккаунт. Войдите без прежнего кода. " +
                    "Дополнительный доступ администратор может выдать прямо на эту почту."
                "email_failed" -> "Не удалось отправить письмо. Попробуйте позже."
                "account_revoked" -> "Доступ закрыт. Обратитесь в поддержку."
                "too_many_requests" -> "Подождите минуту перед новым запросом. Проверьте папку «Спам»."
                "account_already_linked" -> "Этот код привязан к другой почте. Используйте её или обратитесь в поддержку."
                "trial_device_used" -> "На этом устройстве пробный период уже использован. Войдите в свой аккаунт или оформите подписку в кабинете."
                "consent_required" -> "Подтвердите согласие на обработку данных."
                "invalid_login_code" -> "Код не подошёл или истёк. Запросите новый код."
                "account_not_found" -> "Аккаунт ещё не зарегистрирован. Выберите «Попробовать бесплатно»."
                "trial_unavailable" -> "Пробный период уже использован. Продлите подписку на vpn-main.example."
                else -> "Не удалось завершить вход по почте. Запросите новый код и попробуйте снова."
            }
            // With consumedTicket set, only a 401 carrying invalid_login_code keeps the challenge
            // alive. For example, status 400 with that same code, or 401 with any other code,
            // marks the challenge as consumed.
            throw BootstrapException(
                message,
                // неверный код при 401 оставляет вызов действующим для повторной попытки
                emailChallengeConsumed = consumedTicket && !
                    (reply.status == 401 && code == "invalid_login_code"),
                errorCode = code,
            )
        }
        /**
         * A 2xx whose body is not JSON is still a failure.
         */
        return body ?: throw BootstrapException(
            "Не удалось завершить вход по почте. Запросите новый код и попробуйте снова.",
            emailChallengeConsumed = consumedTicket,
        )
    }

    /**
     * Asks a business host to email a login code and remembers which host issued the challenge.
     * Any transport failure, including UnreachableException, is replaced by the generic sign-in
     * message. Server error statuses go through emailResult with consumedTicket false, so the flag
     * stays false.
     */
    fun requestEmailCode(
        email: String,
        accessCode: String = "",
        intent: String = "",
        installationId: String = "",
    ): EmailChallenge {
        // installation_id отправляется только для trial без кода доступа и только как 32 строчных hex
        val installation = installationId.takeIf {
            // Regex.matches needs the whole string to match, so uppercase hex or a value of any
            // other length drops the id entirely.
            intent == "trial" && accessCode.isBlank() && Regex("[0-9a-f]{32}").matches(it)
        }
        // The email is trimmed and lowercased. access_code is always sent, as an empty string when
        // none was given.
        val payload = JSONObject()
            .put("email", email.trim().lowercase())
            .put("consent", true)
            .put("consent_version", "2026-11-18-r3")
            .put("access_code", normalizeAccessCode(accessCode))
            .put("intent", intent)
            .apply { installation?.let { put("installation_id", it) } }
        val reply = try {
            // With connectFallback true, a failure before the body is sent lets request go on to
            // the second business host.
            emailPost("/api/auth/request", payload, BUSINESS_BASES, true)
        } catch (e: Exception) {
            throw BootstrapException("Не удалось завершить вход по почте. Запросите новый код и попробуйте снова.")
        }
        val result = emailResult(reply)
        val id = result.optString("challenge_id")
        // The id must be 1 to 512 characters long before it becomes a map key.
        if (id.isBlank() || id.length > 512) {
            throw BootstrapException("Не удалось завершить вход по почте. Запросите новый код и попробуйте снова.")
        }
        synchronized(challengeOrigins) {
            // nanoTime is monotonic, so expiry is not affected by changes to the wall clock. Its
            // values are only compared within this process.
            val now = System.nanoTime()
            // Expired entries are purged first, so the cap below evicts a live challenge only when
            // 32 live ones are stored.
            challengeOrigins.entries.removeAll { it.value.expiresAt <= now }
            // Shrinks the map to 31 entries before the insert, so at most 32 remain afterwards.
            // keys.first() is the oldest entry inserted.
            while (challengeOrigins.size >= 32) challengeOrigins.remove(challengeOrigins.keys.first())
            // The challenge stays usable for 10 minutes from now.
            challengeOrigins[id] = ChallengeOrigin(
                reply.base,
                now + TimeUnit.MINUTES.toNanos(10),
                installation,
            )
        }
        return EmailChallenge(id, result.optInt("retry_after", 60).coerceIn(0, 3600))
    }

    /**
     * Checks the code against the host that issued the challenge. A challenge that is unknown,
     * expired or on a host outside BUSINESS_BASES fails at once as consumed, with no network call.
     */
    fun verifyEmailCode(challengeID: String, code: String): EmailIdentity {
        val origin = synchronized(challengeOrigins) { challengeOrigins[challengeID] }
            ?.takeIf { it.expiresAt > System.nanoTime() && it.base in BUSINESS_BASES }
            ?: throw BootstrapException("Не удалось завершить вход по почте. Запросите новый код и попробуйте снова.", emailChallengeConsumed = true)
        // Only the issuing host is tried, with connectFallback false, so any I/O failure ends with
        // the challenge consumed.
        val reply = try {
            emailPost("/api/auth/verify",
                JSONObject().put("challenge_id", challengeID).put("code", normalizeEmailPin(code))
                    .apply { origin.installation?.let { put("installation_id", it) } },
                listOf(origin.base), false)
        } catch (e: Exception) {
            // A transport failure drops the challenge, because the server may already have checked
            // the code.
            synchronized(challengeOrigins) { challengeOrigins.remove(challengeID) }
            throw BootstrapException("Не удалось завершить вход по почте. Запросите новый код и попробуйте снова.", emailChallengeConsumed = true)
        }
        // The entry survives only for a 401 with invalid_login_code, the same rule emailResult
        // uses, so the user can enter the PIN again under the same challenge id.
        if (reply.status != 401 || errorCode(reply.body) != "invalid_login_code") {
            synchronized(challengeOrigins) { challengeOrigins.remove(challengeID) }
        }
        val result = emailResult(reply, consumedTicket = true)
        // The throwing lambda means a missing invite_code aborts the sign-in even on a 2xx.
        val inviteCode = result.optString("invite_code").ifBlank {
            throw BootstrapException("Не удалось завершить вход по почте. Запросите новый код и попробуйте снова.", emailChallengeConsumed = true)
        }
        val subscription = result.optJSONObject("subscription")
        val state = subscription?.optString("status").orEmpty()
        // Both user_id and a recognised subscription status are required. A missing subscription
        // object gives an empty status, which fails here.
        if (result.optString("user_id").isBlank() || state !in setOf("active","expiring","expired","none")) {
            throw BootstrapException("Не удалось завершить вход по почте. Запросите новый код и попробуйте снова.", emailChallengeConsumed = true)
        }
        // optBoolean gives false when trial is missing.
        val trial = result.optBoolean("trial")
        return EmailIdentity(
            inviteCode,
            trial,
            state == "expired",
            result.optString("account_state") == "created",
            if (trial) result.optJSONObject("subscription")?.optString("expires_at").orEmpty() else "",
        )
    }

    /**
     * Returns the error field, or an empty string when the body is not a JSON object.
     */
    private fun errorCode(body: String): String =
        runCatching { JSONObject(body).optString("error") }.getOrDefault("")

    /** Успешное соединение + 502/503/504 => переходим на следующий хост. */
    private fun request(
        path: String,
        method: String,
        body: ByteArray? = null,
        bases: List<String> = BASES,
        replay: Boolean = true,
        connectFallback: Boolean = false,
        retryStatuses: Set<Int> = setOf(502, 503, 504),
    ): Reply {
        // Flow for each host: set up the connection, send the body, and read the status. With
        // replay on, a status in retryStatuses moves on to the next host; any other status is read
        // and returned. On an IOException with replay on, the next host is tried quietly. With
        // replay off, request gives up with the sign-in message, unless the failure came before
        // sending and connectFallback is set. Each connection is passed to deadline.track and then
        // to deadline.release in finally.
        return RequestDeadline(requestBudgetMillis).use { deadline ->
        for (base in bases) {
            // Checked before each host attempt.
            deadline.ensureActive()
            val url = URL("$base$path")
            val c = url.openConnection() as HttpURLConnection
            try {
                // false, если сбой случился до отправки запроса (настройка или connect)
                var connected = true
                try {
                    try {
                        deadline.track(c)
                        c.requestMethod = method
                        // Redirects are not followed, so a 3xx reaches the caller as a non-2xx
                        // status.
                        c.instanceFollowRedirects = false
                        c.setRequestProperty("User-Agent", "SampleVPN-Android/0.1")
                        if (body != null) {
                            c.doOutput = true
                            c.setRequestProperty("Content-Type", "application/json")
                        }
                        // Connecting explicitly here, for non-replayable requests with fallback
                        // only, makes a connect failure land in the inner catch with connected =
                        // false, so the next host may be tried. In every other case the connection
                        // opens implicitly during the write or at responseCode, and a failure
                        // there counts as connected.
                        if (!replay && connectFallback) c.connect()
                    } catch (e: IOException) {
                        connected = false
                        throw e
                    }
                    if (body != null) {
                        c.outputStream.use { it.write(body) }
                    }
                    val status = c.responseCode
                    // When replay is off, a status in retryStatuses is returned to the caller
                    // instead of moving on. fetchSubscription adds 404 to this set.
                    if (replay && status in retryStatuses) continue
                    val text = try {
                        readBody(c, status, deadline)
                    } catch (e: IOException) {
                        // If reading the body fails on a 4xx, the body becomes empty and the
                        // status is still returned. For any other status the error goes to the
                        // outer catch.
                        if (status !in 400..499) throw e
                        ""
                    }
                    // Returns from the use block together with the host that answered.
                    return@use Reply(status, text, base)
                } catch (e: IOException) {
                    // без replay обрыв после отправки неотличим от принятого сервером запроса
                    if (!replay && (connected || !connectFallback)) {
                        throw BootstrapException("Не удалось завершить вход по почте. Запросите новый код и попробуйте снова.")
                    }
                }
            } finally { deadline.release(c) }
        }
        // Reached only after every host was skipped, either by status or by a replayable I/O
        // error.
        throw UnreachableException("Сервер недоступен. Проверьте подключение к интернету.")
        }
    }

    /**
     * Чтение тела с потолком 2 MiB и проверкой срока между блокирующими read.
     * Если длина не совпала с Content-Length, ответ считается усечённым.
     */
    private fun readBody(conn: HttpURLConnection, status: Int, deadline: RequestDeadline): String {
        // errorStream can be null, for example when the error has no body, and that gives an empty
        // string.
        val stream = (if (status in 200..299) conn.inputStream else conn.errorStream)
            ?: return ""
        return stream.use { raw ->
            val out = java.io.ByteArrayOutputStream()
            val buf = ByteArray(8192)
            while (true) {
                deadline.ensureActive()
                val n = raw.read(buf)
                deadline.ensureActive()
                if (n < 0) break
                // The 2 MiB limit applies to the total. For example, 2,097,000 bytes already
                // stored plus an 8,192-byte chunk gives 2,105,192, which is over 2,097,152. This
                // is a BootstrapException and not an IOException, so request does not catch it.
                if (out.size() + n > 2 * 1024 * 1024) {
                    throw BootstrapException("Ответ сервера слишком большой")
                }
                out.write(buf, 0, n)
            }
            // contentLengthLong is -1 when the length header is absent, and then no check is made.
            // On a 4xx, request turns this IOException into an empty body.
            if (conn.contentLengthLong >= 0L && out.size().toLong() != conn.contentLengthLong) {
                throw IOException("incomplete_response")
            }
            // Bytes are decoded as UTF-8 only after the whole body is collected, so a multi-byte
            // character split across two chunks still decodes correctly.
            out.toString(Charsets.UTF_8.name())
        }
    }

    private fun json(body: String): JSONObject =
        runCatching { JSONObject(body) }.getOrNull()
            ?: throw BootstrapException("Сервер вернул некорректный ответ. Попробуйте позже.")

    /** Устройства аккаунта; при пустом коде — пустой список. */
    fun listOwnDevices(invite: String): List<DeviceInfo> {
        // Uses every host in BASES with replay on. 404 and 410 mean the invite code no longer
        // works and raise CodeInvalidException; any other non-2xx raises BootstrapException with
        // the status.
        val code = invite.trim()
        if (code.isEmpty()) return emptyList()
        val reply = request("/api/v1/devices?invite_code=${java.net.URLEncoder.encode(code, "UTF-8")}", "GET")
        if (reply.status == 404 || reply.status == 410) throw CodeInvalidException()
        if (reply.status !in 200..299) throw BootstrapException("Сервер ответил ${reply.status}")
        val items = json(reply.body).optJSONArray("devices")
            ?: throw BootstrapException("В ответе нет устройств")
        // getJSONObject throws on an element that is not an object, and that fails the whole list.
        return (0 until items.length()).map { parseDevice(items.getJSONObject(it)) }
    }

    /**
     * status defaults to active when the field is absent. Other missing fields become empty
     * strings.
     */
    private fun parseDevice(o: JSONObject): DeviceInfo = DeviceInfo(
        deviceId = o.optString("device_id"),
        status = o.optString("status", "active"),
        name = o.optString("name"),
        registeredAt = o.optString("registered_at"),
        lastSeenAt = o.optString("last_seen_at"),
    )

    /** Код доступа больше не действует (в отличие от сетевой ошибки). */
    class CodeInvalidException : Exception(
        "Доступ недействителен. Войдите по почте ещё раз."
    )

    data class DeviceInfo(
        val deviceId: String,
        val status: String,
        val name: String = "",
        val registeredAt: String = "",
        val lastSeenAt: String = "",
    )

    /**
     * When built by fetchSubscription, status is one of active, expiring, expired or none;
     * UNKNOWN_SUBSCRIPTION uses unknown.
     */
    data class Subscription(
        val status: String,
        val plan: String = "",
        val expiresAt: String = "",
        val daysLeft: Int = 0,
        val renewUrl: String = "",
        val emailLinked: Boolean? = null,
        val trial: TrialTraffic? = null,
        val adminAccess: Boolean = false,
        /** Срок доступа из блока `admin_access`, если он пришёл. */
        val adminExpiresAt: String = "",
    ) {
        val expired: Boolean get() = status == "expired"
        val endingSoon: Boolean get() = status == "expiring"

        /**
         * "unknown" это ошибка связи или некорректный ответ, а не факт про подписку.
         */
        val known: Boolean get() = status != "unknown"

        // True only when trial data is present and the status is expired or trialAccessMessage is
        // non-null. A paid subscription that has expired is never gated here.
        val trialGate: Boolean get() = trial != null && (expired || trialAccessMessage != null)

        // The checks run in priority order: revoked, then past term, then blocked, then exhausted.
        // The first match decides the message.
        val trialAccessMessage: String?
            get() = when {
                trial?.accessState == "revoked" ->
                    "Доступ к аккаунту отозван. Обратитесь в поддержку."
                trial?.pastTerm() == true ->
                    "Срок пробного доступа закончился. Оформите подписку в личном кабинете."
                trial != null && trial.accessBlocked ->
                    "Доступ приостановлен. Проверьте статус аккаунта в личном кабинете."
                trial?.exhausted == true ->
                    "На действующих локациях закончился доступный пробный трафик. Подписку можно оформить в личном кабинете."
                else -> null
            }
    }

    /** UNKNOWN_SUBSCRIPTION при любой ошибке: это информационный запрос, он не должен ронять вход */
    fun fetchSubscription(invite: String): Subscription {
        val code = invite.trim()
        if (code.isEmpty()) return UNKNOWN_SUBSCRIPTION
        val body = JSONObject().put("code", code).toString().toByteArray()
        return try {
            // replay stays on, so the same POST may reach both business hosts.
            val reply = request(
                "/api/v1/subscription", "POST", body,
                bases = BUSINESS_BASES,
                // 404 от одного хоста тоже ведёт к следующему
                retryStatuses = setOf(404, 502, 503, 504),
            )
            if (reply.status !in 200..299) return UNKNOWN_SUBSCRIPTION
            val o = json(reply.body)
            val status = o.optString("status")
            // Any other status string, including a missing one, counts as unknown.
            if (status !in setOf("active", "expiring", "expired", "none")) return UNKNOWN_SUBSCRIPTION
            val trial = TrialTraffic.from(o)
            val admin = o.optJSONObject("admin_access")
            // plan is forced to trial whenever trial traffic data is parsed. email_linked and
            // admin expires_at are kept only when they have the JSON type expected, and otherwise
            // they become null or empty.
            Subscription(
                status,
                plan = if (trial != null) "trial" else o.optString("plan"),
                expiresAt = o.optString("expires_at"),
                daysLeft = o.optInt("days_left"),
                renewUrl = o.optString("renew_url"),
                emailLinked = o.opt("email_linked") as? Boolean,
                // при активном admin_access пробный трафик не учитывается
                trial = if (admin?.opt("active") == true) null else trial,
                adminAccess = admin?.opt("active") == true,
                adminExpiresAt = (admin?.opt("expires_at") as? String).orEmpty(),
            )
        } catch (e: Exception) {
            // Catches everything here, including UnreachableException and parse errors.
            UNKNOWN_SUBSCRIPTION
        }
    }

    /** Состояние подписки, когда сервер не дал достоверного ответа. */
    val UNKNOWN_SUBSCRIPTION = Subscription(status = "unknown")

    /**
     * Обменять приглашение на данные подключения. [refresh] передаётся серверу
     * как флаг переиздания профилей.
     */
    fun redeemInvite(
        invite: String,
        deviceName: String = "android",
        installationID: String = "",
        previousDeviceID: String = "",
        refresh: Boolean = false,
    ): RedeemResult {
        val code = invite.trim()
        if (code.isEmpty()) throw BootstrapException("Войдите по почте ещё раз.")
        // Every field is always sent, empty strings included.
        val body = JSONObject()
            .put("invite_code", code)
            .put("device_name", deviceName)
            .put("installation_id", installationID)
            .put("device_id", previousDeviceID)
            .put("refresh", refresh)
            .toString().toByteArray()

        // Called outside the try below, so exceptions from request, such as UnreachableException,
        // reach the caller without being wrapped.
        val reply = request("/api/v1/bootstrap", "POST", body)
        try {
            val status = reply.status
            val bodyText = reply.body
        if (status in 200..299) {
            val o = json(bodyText)
            val deviceID = o.optString("device_id")
            val profiles = o.optJSONArray("profiles")
                ?: throw BootstrapException("В ответе нет профилей")
            // Profiles with a blank raw_config are dropped, and a missing name falls back to a
            // label chosen by kind.
            val out = (0 until profiles.length()).mapNotNull { i ->
                val p = profiles.getJSONObject(i)
                val kind = p.optString("kind")
                val raw = p.optString("raw_config")
                if (raw.isNotBlank()) Profile(
                    kind = kind,
                    name = p.optString("name").ifBlank {
                        if (kind == "amneziawg") "AmneziaWG" else "VLESS+Reality"
                    },
                    rawConfig = raw,
                    locationId = p.optString("location_id"),
                    country = p.optString("country"),
                    city = p.optString("city"),
                ) else null
            }
            // A 2xx still fails when every profile was dropped.
            if (out.isEmpty()) throw BootstrapException("Профили пустые")
            // A missing or negative count becomes 0.
            val offered = o.optInt("locations_offered").coerceAtLeast(0)
            return RedeemResult(deviceID, out, offered)
        }
        when (status) {
            404 -> throw BootstrapException(
                "Не удалось получить настройки аккаунта. Войдите по почте ещё раз или обратитесь в поддержку."
            )
            409 -> {
                if (errorCode(bodyText) == "trial_device_used") {
                    throw BootstrapException(
                        "На этом устройстве пробный период уже использован. " +
                            "Войдите в свой аккаунт или оформите подписку в кабинете.",
                        errorCode = "trial_device_used",
                    )
                }
                throw BootstrapException(
                    "Не удалось добавить устройство. Проверьте свои устройства в кабинете."
                )
            }
            410 -> {
                if (errorCode(bodyText) == "subscription_expired") {
                    throw BootstrapException(
                        "Подписка закончилась. Продлите её в кабинете на vpn-main.example.",
                        errorCode = "subscription_expired",
                    )
                }
                if (errorCode(bodyText) == "trial_quota_exhausted") {
                    throw BootstrapException(
                        "На доступных локациях закончился пробный трафик. " +
                            "Для продолжения откройте подписку в кабинете.",
                        errorCode = "trial_quota_exhausted",
                    )
                }
                throw BootstrapException("Доступ отозван или истёк", errorCode = "expired")
            }
            429 -> {
                // Лимит устройств признаётся только при error=too_many_devices,
                // лимите 1..10000 и полном списке уникальных непустых device_id;
                // иначе это ограничение частоты запросов.
                val root = runCatching { JSONObject(bodyText) }.getOrNull()
                val array = root?.optJSONArray("devices")
                val limitValue = root?.opt("limit")
                // A limit that is not a number becomes 0, which fails the 1..10000 range.
                val limit = (limitValue as? Number)?.toLong() ?: 0L
                val knownLimit = (limitValue is Int || limitValue is Long) && limit in 1..10_000
                // An entry that is not an object, or a device_id that is not a string, becomes an
                // empty id, and that makes the reply count as rate limiting.
                val ids = array?.let { values ->
                    List(values.length()) { index -> values.optJSONObject(index)?.opt("device_id") as? String ?: "" }
                }.orEmpty()
                // For example, limit 5 with five entries holding distinct non-blank ids gives
                // TooManyDevicesException. A limit of 5.0 sent as a JSON double, only four
                // entries, or a repeated id gives RateLimitedException instead.
                if (array == null || root?.optString("error") != "too_many_devices" ||
                    !knownLimit || array.length().toLong() < limit ||
                    ids.any(String::isBlank) || ids.toSet().size != ids.size
                ) throw RateLimitedException()
                // Every entry is an object at this point, because a non-object would have produced
                // a blank id above.
                throw TooManyDevicesException(
                    limit.toInt(),
                    (0 until array.length()).map { parseDevice(array.getJSONObject(it)) },
                )
            }
            else -> {
                val code = errorCode(bodyText)
                throw BootstrapException(
                    "Сервис пока не смог выдать настройки. Попробуйте позже.",
                    errorCode = code,
                )
            }
        }
        } catch (e: BootstrapException) {
            // The three app-level exceptions pass through unchanged. Anything else, such as a JSON
            // error, is wrapped with its message.
            throw e
        } catch (e: TooManyDevicesException) {
            throw e
        } catch (e: RateLimitedException) {
            throw e
        } catch (e: Exception) {
            throw BootstrapException(e.message ?: "Сетевая ошибка")
        }
    }

    class RateLimitedException : Exception(
        "Слишком много запросов. Подождите минуту и попробуйте снова."
    )

    /**
     * Raised only for a 429 that passed every check in redeemInvite.
     */
    class TooManyDevicesException(
        val limit: Int,
        val devices: List<DeviceInfo>,
    ) : Exception(
        "Достигнут лимит устройств"
    )

    /**
     * Returns the name the server sends back, not the argument. Any non-2xx status is mapped to a
     * message by its error code.
     */
    fun renameOwnDevice(invite: String, deviceId: String, name: String): String {
        val body = JSONObject()
            .put("invite_code", invite.trim())
            .put("name", name)
        val path = "/api/v1/devices/${java.net.URLEncoder.encode(deviceId, "UTF-8")}/name"
        val reply = request(path, "PUT", body.toString().toByteArray())
        val response = runCatching { JSONObject(reply.body) }.getOrNull()
        if (reply.status !in 200..299) {
            throw BootstrapException(
                when (response?.optString("error")) {
                    "invalid_device_name" ->
                        "Введите название от 1 до 64 символов без переносов строк."
                    "device_not_found" ->
                        "Устройство уже отвязано. Обновите список устройств."
                    else -> "Не удалось сохранить название. Проверьте соединение и повторите попытку."
                }
            )
        }
        // Сохранение подтверждается только непустым именем в ответе
        return response?.optString("name")?.takeIf { it.isNotBlank() }
            ?: throw BootstrapException("Не удалось подтвердить сохранение названия. Обновите список устройств.")
    }

    /**
     * A blank invite or device id returns without any request. Any non-2xx status raises
     * BootstrapException with the status.
     */
    fun revokeOwnDevice(invite: String, deviceId: String) {
        val code = invite.trim()
        if (code.isEmpty() || deviceId.isBlank()) return
        val reply = request(
            "/api/v1/devices/${java.net.URLEncoder.encode(deviceId, "UTF-8")}?invite_code=" +
                "${java.net.URLEncoder.encode(code, "UTF-8")}",
            "DELETE",
        )
        if (reply.status !in 200..299) {
            throw BootstrapException("Отзыв устройства: ${reply.status}")
        }
    }

    data class RedeemResult(
        val deviceId: String,
        val profiles: List<Profile>,
        // Число локаций из поля locations_offered ответа
        val locationsOffered: Int = 0,
    )

    /**
     * Any failure, a non-2xx status or a missing array gives an empty list. Entries that are not
     * objects or have a blank id are skipped.
     */
    fun locations(): List<LocationInfo> {
        return try {
            val reply = request("/api/v1/locations", "GET")
            if (reply.status !in 200..299) return emptyList()
            val arr = json(reply.body).optJSONArray("locations") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                if (id.isBlank()) return@mapNotNull null
                // A blank status is passed to LocationStatus.normaliseStatus as null.
                LocationInfo(
                    id = id,
                    country = o.optString("country"),
                    city = o.optString("city"),
                    label = o.optString("label"),
                    status = LocationStatus.normaliseStatus(o.optString("status").takeIf { it.isNotBlank() }),
                    vantage = o.optString("vantage"),
                    host = o.optString("host"),
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    data class LocationInfo(
        val id: String,
        val country: String,
        val city: String,
        val label: String,
        val status: String = "unknown",
        val vantage: String = "",
        val host: String = "",
    )

    data class Reach(val host: String, val ok: Boolean, val detail: String, val primary: Boolean)

    /**
     * Проверяет достижимость каждого бутстрап-хоста с этого телефона.
     * Код ответа значения не имеет: важно лишь, что запрос дошёл до сервера.
     */
    fun probeAll(): List<Reach> = BASES.mapIndexed { index, base ->
        val host = base.removePrefix("https://")
        val started = System.currentTimeMillis()
        try {
            // Each host gets its own 8-second connect and read timeouts, which do not depend on
            // requestBudgetMillis.
            val c = (URL("$base/api/v1/devices?invite_code=probe").openConnection() as HttpURLConnection)
                .apply {
                    requestMethod = "GET"
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    setRequestProperty("User-Agent", "SampleVPN-Android/0.1")
                }
            try {
                // Reading responseCode forces the whole request to run. Any status counts as
                // reachable.
                c.responseCode
                Reach(host, true, "ответил за ${System.currentTimeMillis() - started} мс", index == 0)
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) {
            // Any exception, including one from building the URL, marks the host as unreachable.
            Reach(host, false, "недоступен", index == 0)
        }
    }
}
