/*
 * Fetches partner-program data (summary, sales, payouts, operation status) and submits idempotent
 * mutations over HTTP, turning every failure into a PartnerFailure that carries a kind and a
 * user-facing message. Each call goes through request and then requestWithinBudget, which checks
 * the token, walks the mirror list under one shared RequestDeadline, reads a size-capped body and
 * sends non-2xx statuses through rejection. GET requests may move on to later mirrors, but a POST
 * reaches only the first mirror, and any unclear outcome becomes AMBIGUOUS so the caller can check
 * it through operation before retrying. Parsers read fields through strict typed accessors and
 * turn any shape error into a PROTOCOL failure.
 */
package com.fenvebex.vpn

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * The connection factory can be injected in place of URL.openConnection. budgetMillis feeds a
 * single RequestDeadline that covers every mirror attempt of one request, so the time limit is
 * shared across mirrors rather than granted to each one.
 */
class PartnerClient(
    private val openConnection: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpURLConnection
    },
    private val budgetMillis: Long = 20_000
) {

    companion object {
        private const val RESPONSE_LIMIT_BYTES = 512 * 1024
        /**
         * Used by parseOperation for its early return and by perform, which treats a not_found
         * echo of a just-sent mutation as an unclear outcome.
         */
        private const val NOT_FOUND_STATUS = "not_found"

        /**
         * The exact 36-character length demands the canonical hyphenated form, because
         * UUID.fromString on its own also accepts shorter field groups.
         */
        internal fun validOperationKey(key: String): Boolean =
            key.length == 36 && runCatching { UUID.fromString(key) }.isSuccess
    }

    fun summary(code: String): PartnerSummary = parseSummary(request(code, "/summary", "GET"))

    // One entry with a missing field or a wrongly typed value fails the whole list through
    // parseList, so no partial list is returned.
    fun sales(code: String): List<PartnerSale> = parseList("sales", request(code, "/sales", "GET")) {
        PartnerSale(
            string(it, "id"), string(it, "kind"), string(it, "tariff"),
            amount(it, "amount_minor"), amount(it, "reward_minor"), string(it, "status"),
            string(it, "created_at")
        )
    }

    fun payouts(code: String): List<PartnerPayout> = parseList("payouts", request(code, "/payouts", "GET")) {
        PartnerPayout(
            string(it, "id"), amount(it, "amount_minor"), string(it, "network"),
            string(it, "address_masked"), string(it, "status"), string(it, "created_at")
        )
    }

    // Reuses rejection's message table by wrapping the code in a 409 body marked as a mutation. A
    // 409 is neither 401/403/404, 3xx nor 5xx, so the kind is UNAVAILABLE for the disabled codes
    // and REJECTED otherwise. For example, "price_changed" yields the price message and an unknown
    // code yields the generic rejection text.
    internal fun operationFailureMessage(error: String): String =
        rejection(409, JSONObject().put("error", error).toString(), true).message ?: ""

    // The key is checked before any network call, and a bad key throws IllegalArgumentException
    // rather than a PartnerFailure. Network and status failures come from request unchanged; only
    // parse errors are mapped to PROTOCOL here.
    fun operation(code: String, key: String): PartnerOperation {
        require(validOperationKey(key))
        val response = request(code, "/operations/$key", "GET")
        return try {
            parseOperation(response)
        } catch (_: Exception) {
            throw PartnerFailure(
                PartnerFailureKind.PROTOCOL,
                "Не удалось проверить результат операции."
            )
        }
    }

    // A path outside the allowed set fails before anything is sent. After the POST, any response
    // that cannot be confirmed as the same kind of operation is reported as AMBIGUOUS, because the
    // server may already have applied it.
    fun perform(code: String, pending: PartnerPendingOperation): JSONObject {
        require(pending.path in setOf("/terms/accept", "/service", "/service/status", "/payouts", "/credit"))
        // Failures raised inside mutation, such as rejections and network errors, sit outside the
        // try below and reach the caller with their own kind.
        val response = mutation(code, pending.path, JSONObject(pending.payload), pending.key)
        try {
            val operation = parseOperation(response)
            // A "pending" or "failed" status passes this check, and the raw response is returned
            // for the caller to inspect.
            require(operation.status != NOT_FOUND_STATUS && operation.kind == pending.kind)
        } catch (_: Exception) {
            throw PartnerFailure(
                PartnerFailureKind.AMBIGUOUS,
                "Ответ не получен. Операция могла выполниться. " +
                        "Проверьте результат перед повтором."
            )
        }
        return response
    }

    // Adds idempotency_key to the given body object in place, so the same key travels with the
    // payload.
    private fun mutation(
        code: String,
        path: String,
        body: JSONObject,
        key: String
    ): JSONObject {
        require(validOperationKey(key))
        return request(code, path, "POST", body.put("idempotency_key", key))
    }

    // Catches IOExceptions that requestWithinBudget does not handle itself, such as failures while
    // opening a connection or building the URL. A GET maps to NETWORK, while any other method maps
    // to AMBIGUOUS because the request may have been sent.
    private fun request(
        code: String,
        path: String,
        method: String,
        body: JSONObject? = null
    ): JSONObject = try {
        requestWithinBudget(code, path, method, body)
    } catch (_: IOException) {
        val readOnly = method == "GET"
        throw PartnerFailure(
            if (readOnly) PartnerFailureKind.NETWORK else PartnerFailureKind.AMBIGUOUS,
            if (readOnly) {
                "Сервис не ответил вовремя. Проверьте интернет и обновите данные."
            } else {
                "Ответ не получен. Операция могла выполниться. " +
                        "Проверьте результат перед повтором."
            }
        )
    }

    private fun requestWithinBudget(
        code: String,
        path: String,
        method: String,
        body: JSONObject? = null
    ): JSONObject {
        // The trimmed token must be 1 to 512 characters with no inner whitespace or control
        // characters, so it forms one Authorization header value. Otherwise ACCESS is thrown
        // before any connection is opened.
        val token = code.trim()
        val readOnly = method == "GET"
        if (token.isEmpty() || token.length > 512 || token.any { it.isWhitespace() || it.isISOControl() }) {
            throw PartnerFailure(
                PartnerFailureKind.ACCESS,
                "Войдите в ваш аккаунт Aegis снова."
            )
        }
        // Encoded once before the loop, so every attempt sends identical bytes.
        val payload = body?.toString()?.toByteArray(Charsets.UTF_8)
        RequestDeadline(budgetMillis).use { requestDeadline ->
        // Mutations are sent to the first mirror only and never replayed on another one.
        val mirrors = if (readOnly) {
            BootstrapClient.BUSINESS_BASES
        } else {
            BootstrapClient.BUSINESS_BASES.take(1)
        }
        // The deadline is checked before each mirror, so a slow first mirror can leave no time for
        // the next ones.
        for (base in mirrors) {
            requestDeadline.ensureActive()
            val connection = openConnection(URL("$base/api/partners$path"))
            try {
                // Stays null until a response code has been read, which lets the IOException
                // handler tell a failure before any response from one that came after a status.
                var status: Int? = null
                try {
                    requestDeadline.track(connection)
                    connection.requestMethod = method
                    // Redirects are not followed, so a 3xx reaches rejection: AMBIGUOUS for a
                    // mutation, and REJECTED or UNAVAILABLE for a GET, depending on the error
                    // code.
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    connection.setRequestProperty("Accept", "application/json")
                    if (payload != null) {
                        connection.doOutput = true
                        connection.setRequestProperty(
                            "Content-Type",
                            "application/json; charset=utf-8"
                        )
                        connection.outputStream.use { it.write(payload) }
                    }
                    // Reading the response code is what sends the request and waits for an answer;
                    // it can throw IOException.
                    status = connection.responseCode
                    if (readOnly && status in setOf(502, 503, 504)) {
                        // Read-only requests move on to the next mirror on a gateway error.
                        continue
                    }
                    // On a 4xx status a failed body read is replaced by empty text, so rejection
                    // still classifies by status alone. Other read failures go to the IOException
                    // handler below.
                    val text = try {
                        readBody(connection, status, requestDeadline)
                    } catch (error: IOException) {
                        if (status !in 400..499) throw error
                        ""
                    }
                    // Examples: a POST that gets 503 becomes AMBIGUOUS, a GET that gets 500
                    // becomes REJECTED, and a GET that gets 401 becomes ACCESS.
                    if (status !in 200..299) {
                        throw rejection(status, text, !readOnly)
                    }
                    return try {
                        JSONObject(text)
                    } catch (_: Exception) {
                        // A 2xx body that is not valid JSON is PROTOCOL for a GET but AMBIGUOUS
                        // for a POST, since the server did accept the mutation request.
                        throw PartnerFailure(
                            if (readOnly) {
                                PartnerFailureKind.PROTOCOL
                            } else {
                                PartnerFailureKind.AMBIGUOUS
                            },
                            if (readOnly) {
                                "Не удалось проверить ответ сервиса. Обновите данные."
                            } else {
                                "Ответ не получен. Операция могла выполниться. " +
                                        "Проверьте результат перед повтором."
                            }
                        )
                    }
                } catch (_: IOException) {
                    if (status != null && status in 400..499) {
                        throw rejection(status, "", !readOnly)
                    }
                    // A GET that hits an I/O error falls through to the next mirror, whereas a
                    // POST stops here as AMBIGUOUS.
                    if (!readOnly) {
                        throw PartnerFailure(
                            PartnerFailureKind.AMBIGUOUS,
                            "Ответ не получен. Операция могла выполниться. " +
                                    "Проверьте результат перед повтором."
                        )
                    }
                }
            } finally {
                // Runs on every exit from the attempt, including continue, return and throw.
                requestDeadline.release(connection)
            }
        }
        }
        // Reached when the loop ends without returning, for instance when every read-only mirror
        // answered 502 to 504 or failed with an I/O error.
        throw PartnerFailure(
            PartnerFailureKind.NETWORK,
            "Сервис не ответил вовремя. Проверьте интернет и обновите данные."
        )
    }

    // Uses the input stream for 2xx and the error stream otherwise. The error stream may be null,
    // which gives empty text.
    private fun readBody(connection: HttpURLConnection, status: Int, deadline: RequestDeadline): String {
        val input: InputStream? = if (status in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        if (input == null) return ""
        return input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                // The deadline is checked on both sides of each read, so a blocking read that
                // outlasts the budget is not accepted.
                deadline.ensureActive()
                val count = stream.read(buffer)
                deadline.ensureActive()
                if (count < 0) break
                // The body is capped at 512 KiB.
                if (output.size() + count > RESPONSE_LIMIT_BYTES) {
                    throw IOException("partner_response_too_large")
                }
                output.write(buffer, 0, count)
            }
            // A body shorter or longer than the declared length is rejected.
            if (connection.contentLengthLong >= 0 && output.size().toLong() != connection.contentLengthLong) {
                throw IOException("partner_response_incomplete")
            }
            output.toString("UTF-8")
        }
    }

    // The error code comes from the body's "error" field and is empty when the body is not JSON.
    // Kind checks run in order: 401, or 403 without a disabled code, gives ACCESS; then a mutation
    // with 3xx or 5xx gives AMBIGUOUS; then 404 or a disabled code gives UNAVAILABLE; anything
    // else is REJECTED. The message is chosen by error code first and falls back to the kind, so a
    // POST 500 carrying "rate_limited" is AMBIGUOUS but shows the rate-limit text.
    private fun rejection(status: Int, text: String, mutation: Boolean): PartnerFailure {
        val code = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
        val kind = when {
            status == 401 || (
                status == 403 && code !in setOf(
                    "partners_disabled", "payouts_disabled", "credits_disabled",
                    "partner_payments_disabled"
                )
            ) -> PartnerFailureKind.ACCESS
            mutation && (status >= 500 || status in 300..399) -> PartnerFailureKind.AMBIGUOUS
            status == 404 || code in setOf(
                "partners_disabled",
                "payouts_disabled",
                "credits_disabled",
                "partner_payments_disabled"
            ) -> PartnerFailureKind.UNAVAILABLE
            else -> PartnerFailureKind.REJECTED
        }
        val message = when (code) {
            "partners_read_only" -> "Новые операции временно недоступны. " +
                    "Проверка ранее отправленных доступна."
            "terms_changed" -> "Условия программы обновились. Прочитайте их перед продолжением."
            "terms_required" -> "Условия программы обновились. Прочитайте их перед продолжением."
            "terms_acceptance_required" -> "Условия программы обновились. " +
                    "Прочитайте их перед продолжением."
            "price_changed" -> "Цена подписки изменилась. Обновите данные и проверьте новую сумму."
            "below_minimum" -> "Сумма меньше установленного минимума выплаты."
            "payout_below_minimum" -> "Сумма меньше установленного минимума выплаты."
            "invalid_address", "invalid_network" -> "Проверьте сеть и адрес кошелька."
            "insufficient_balance",
            "insufficient_partner_balance" -> "На доступном балансе недостаточно средств."
            "service_exists" -> "Ваш сервис уже создан. Обновите данные."
            "rate_limited" -> "Слишком много запросов. Попробуйте немного позже."
            "partner_request_conflict" -> "Эта операция уже отправлена с другими данными. " +
                    "Обновите результат."
            "idempotency_conflict" -> "Эта операция уже отправлена с другими данными. " +
                    "Обновите результат."
            "self_referral_forbidden" -> "Вознаграждение начисляется за покупки " +
                    "приглашённых клиентов."
            "module_read_only" -> "Новые операции временно недоступны. " +
                    "Проверка ранее отправленных доступна."
            "partner_balance_held" -> "Операции с балансом приостановлены. " +
                    "Обратитесь в поддержку Aegis."
            else -> when (kind) {
                PartnerFailureKind.ACCESS -> "Не удалось подтвердить аккаунт. " +
                        "Войдите в Aegis снова."
                PartnerFailureKind.UNAVAILABLE -> "Эта возможность пока недоступна."
                PartnerFailureKind.AMBIGUOUS -> "Ответ не получен. Операция могла выполниться. " +
                        "Проверьте результат перед повтором."
                else -> "Сервис не принял операцию. Обновите данные и проверьте условия."
            }
        }
        return PartnerFailure(kind, message)
    }

    // When the program is disabled or the mode is "off", a stub with nulls is returned and only an
    // optional currency is checked. Otherwise every nested object must be present and valid. Any
    // exception, including a failed require or a bad URL, is turned into PROTOCOL.
    internal fun parseSummary(json: JSONObject): PartnerSummary {
        try {
        val enabled = bool(json, "enabled")
        val mode = string(json, "mode")
        require(mode in setOf("active", "read_only", "off"))
        if (!enabled || mode == "off") {
            if (json.has("currency")) require(string(json, "currency") == "RUB")
        return PartnerSummary(false, mode, "RUB", null, null, null, null)
        }
        val currency = string(json, "currency")
        require(currency == "RUB")
        // With org.json, isNull is also true for a missing key, so an absent referral or service
        // becomes null instead of failing.
        val ref = if (json.isNull("referral")) null else json.getJSONObject("referral")
        val balances = json.getJSONObject("balances")
        val terms = json.getJSONObject("terms")
        val stats = json.getJSONObject("stats")
        val networks = terms.getJSONArray("payout_networks")
        val credits = terms.getJSONObject("credit_prices")
        val creditDays = terms.getJSONObject("credit_days")
        val serviceJson = if (json.isNull("service")) null else json.getJSONObject("service")
        val service = serviceJson?.let { item ->
            val offers = item.getJSONArray("offers")
            PartnerService(
                string(item, "id"), string(item, "name"), item.optString("description"),
                string(item, "status").also { require(it in setOf("active", "paused")) },
                string(item, "url").takeIf { it.isNotBlank() }?.let(::safePublicUrl).orEmpty(),
                (0 until offers.length()).map { index ->
                    val offer = offers.getJSONObject(index)
                    PartnerOffer(
                        string(offer, "id"),
                        string(offer, "tariff").also { value ->
                            require(value in setOf("month", "year"))
                        },
                        amount(offer, "price_minor")
                    )
                }
            )
        }
        return PartnerSummary(
            true, mode, currency,
            ref?.let { PartnerReferral(string(it, "code"), safePublicUrl(string(it, "url")), bps(it, "share_bps")) },
            PartnerBalances(
                amount(balances, "pending_minor"), amount(balances, "available_minor"),
                amount(balances, "reserved_minor"), amount(balances, "paid_minor"),
                amount(balances, "credited_minor"), amount(balances, "debt_minor")
            ),
            service,
            PartnerTerms(
                string(terms, "version"), bps(terms, "referral_share_bps"),
                bps(terms, "partner_share_bps"), amount(terms, "hold_days").let {
                    // Bounded so the narrowing to Int cannot overflow; credit days are likewise
                    // limited to 1 to 366.
                    require(it <= 365)
                    it.toInt()
                },
                amount(terms, "payout_min_minor"), bool(terms, "credits_enabled"),
                bool(terms, "payouts_enabled"), (0 until networks.length()).map(networks::getString),
                amount(credits, "month_minor"), amount(credits, "year_minor"),
                amount(creditDays, "month").let { require(it in 1..366); it.toInt() },
                amount(creditDays, "year").let { require(it in 1..366); it.toInt() },
                if (terms.has("url")) safePublicUrl(string(terms, "url")) else ""
            ),
            amount(stats, "sales_count"), amount(stats, "paid_sales_count"),
            amount(stats, "customers_count"), json.optString("accepted_terms_version")
        )
        } catch (_: Exception) {
            throw PartnerFailure(
                PartnerFailureKind.PROTOCOL,
                "Не удалось проверить данные партнёрской программы. Обновите их позже."
            )
        }
    }

    // Any missing key, wrongly typed entry or over-long array turns into a single PROTOCOL
    // failure.
    private fun <T> parseList(key: String, json: JSONObject, parse: (JSONObject) -> T): List<T> = try {
        val array = json.getJSONArray(key)
        // A list of more than 100 entries is treated as a protocol error.
        require(array.length() <= 100)
        (0 until array.length()).map { parse(array.getJSONObject(it)) }
    } catch (_: Exception) {
        throw PartnerFailure(
            PartnerFailureKind.PROTOCOL,
            "Не удалось проверить историю операций. Обновите данные позже."
        )
    }

    // A not_found status returns early with empty kind and id, so callers must check the status
    // before using either. A confirmed operation must carry a non-blank id.
    private fun parseOperation(json: JSONObject): PartnerOperation {
        val status = string(json, "status")
        require(status in setOf("pending", "confirmed", "failed", "not_found"))
        if (status == NOT_FOUND_STATUS) {
            return PartnerOperation(status, "", "")
        }
        val kind = string(json, "kind")
        require(kind in setOf("terms", "service", "credit", "payout"))
        val id = string(json, "id")
        if (status == "confirmed") require(id.isNotBlank())
        return PartnerOperation(status, kind, id, if (json.has("error")) string(json, "error") else "")
    }

    // Only real JSON strings are accepted; numbers, booleans or objects are not coerced.
    private fun string(json: JSONObject, key: String): String =
        json.get(key) as? String ?: throw IllegalStateException("invalid_partner_string")
    private fun bool(json: JSONObject, key: String): Boolean =
        json.get(key) as? Boolean ?: throw IllegalStateException("invalid_partner_boolean")
    // Only integer values parsed as Int or Long are accepted. Decimals such as 1.0, numeric
    // strings and values too large for Long are rejected, and so are negatives.
    private fun amount(json: JSONObject, key: String): Long {
        val value = json.get(key)
        require(value is Int || value is Long)
        return (value as Number).toLong().also { require(it >= 0) }
    }
    // Allows the range 0 to 10,000 inclusive.
    private fun bps(json: JSONObject, key: String): Int =
        amount(json, key).also { require(it <= 10_000) }.toInt()

    // Requires https, no user info, the default port or 443, and a host matching one of the mirror
    // hosts or the two listed portal hosts. Malformed input throws from URL, and callers turn that
    // into PROTOCOL. The original string is returned unchanged.
    private fun safePublicUrl(value: String): String {
        val url = URL(value)
        require(
            url.protocol == "https" && url.userInfo == null && url.port in setOf(-1, 443) &&
                url.host in BootstrapClient.BUSINESS_BASES.map { URL(it).host } +
                setOf("partner-portal.example", "www.partner-portal.example")
        )
        return value
    }
}
