package com.fenvebex.vpn

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/**
 * Client for the support chat: POST /api/support/ask, GET /api/support/history
 * and POST /api/support/clear.
 *
 * Calls the business bases directly. Each base is tried in order with a hard
 * timeout; all of them failing surfaces to the caller.
 *
 * The ask endpoint returns JSON `{"answer": str, "kind": "assistant"|"static"}`.
 * A 409 reply is surfaced as a [SupportException] carrying the marker
 * `human_active`.
 */
object SupportClient {

    private const val PREFS = "fenvebex_support"
    private const val KEY_CLIENT_ID = "client_id"

    /** One transcript entry: who wrote it and the text. */
    data class Message(val role: String, val content: String)

    /** The assistant's answer. [assistant] is false for scripted static replies. */
    data class Answer(val text: String, val assistant: Boolean)

    /** Failure reported by the support client, with a user-facing message. */
    class SupportException(message: String) : Exception(message)

    /** Tries each base in turn and returns the first connection that got a response. */
    private fun open(
        path: String,
        method: String,
        body: ByteArray?,
        bases: List<String> = BootstrapClient.BUSINESS_BASES,
        accessCode: String = "",
    ): HttpURLConnection {
        for (base in bases) {
            val conn =
                try {
                    (URL("$base$path").openConnection() as HttpURLConnection).apply {
                        requestMethod = method
                        // Redirects are not followed, so a 3xx reply is returned to the caller
                        // as-is rather than leading to another host.
                        instanceFollowRedirects = false
                        if (accessCode.isNotBlank()) {
                            setRequestProperty("X-Aegis-Access-Code", accessCode)
                        }
                        connectTimeout = 15_000
                        readTimeout = 45_000
                        setRequestProperty("User-Agent", "FenvebexVPN-Android/0.1")
                        if (body != null) {
                            doOutput = true
                            setRequestProperty("Content-Type", "application/json")
                        }
                    }
                } catch (_: Exception) {
                    continue
                }
            try {
                if (body != null) {
                    conn.outputStream.use { it.write(body) }
                }
                // Reading responseCode sends the request; a connection that fails at this point is
                // disconnected and the next base is tried.
                conn.responseCode // force the request
                return conn
            } catch (_: Exception) {
                conn.disconnect()
            }
        }
        /**
         * This is reached only when every base failed to connect or to respond; an empty base list
         * goes straight here.
         */
        throw SupportException("Сервис недоступен")
    }

    /** Probes the bases with OPTIONS on the ask endpoint and returns the first that answers 2xx. */
    private fun selectBusinessBase(): String {
        for (base in BootstrapClient.BUSINESS_BASES) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL("$base/api/support/ask").openConnection() as HttpURLConnection
                conn.requestMethod = "OPTIONS"
                conn.connectTimeout = 5_000
                conn.readTimeout = 5_000
                conn.instanceFollowRedirects = false
                if (conn.responseCode in 200..299) {
                    return base
                }
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }
        throw SupportException("Сервис недоступен")
    }

    /** Fetches the stored transcript for this device. */
    fun history(ctx: Context, invite: String): List<Message> {
        val clientId = clientId(ctx)
        val params = "client_id=" + URLEncoder.encode(clientId, "UTF-8")
        val conn = open("/api/support/history?$params", "GET", null, accessCode = invite.trim())
        try {
            if (conn.responseCode !in 200..299) {
                throw SupportException("История недоступна")
            }
            JSONObject(conn.readBody()).optJSONArray("messages")?.let { array ->
                return List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    val role = item.optString("role")
                    val content = item.opt("content")
                    // One entry with an unexpected role or non-string content rejects the whole
                    // history instead of skipping that entry.
                    if (role !in setOf("user", "assistant") || content !is String) {
                        throw SupportException("История недоступна")
                    }
                    Message(role, content)
                }
            }
            // A reply without a "messages" array is treated as a failure, not as an empty history.
            throw SupportException("История недоступна")
        } finally {
            conn.disconnect()
        }
    }

    /** Explicit user action: asks the server to erase this device's conversation. */
    fun clear(ctx: Context, invite: String) {
        val body =
            JSONObject()
                .put("code", invite.trim())
                .put("client_id", clientId(ctx))
                .toString()
                .toByteArray(Charsets.UTF_8)
        // The access code is sent in the JSON body here, not as the header that history uses.
        val conn = open("/api/support/clear", "POST", body)
        try {
            val raw = conn.readBody()
            // Success needs both a 2xx status and "ok": true in the body; a missing "ok" counts as
            // failure.
            if (conn.responseCode !in 200..299 || !JSONObject(raw).optBoolean("ok", false)) {
                throw SupportException("Не удалось. Попробуйте ещё раз.")
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun HttpURLConnection.readBody(): String {
        // Non-2xx replies are read from errorStream, which may be null; the body is then an empty
        // string.
        val stream = if (responseCode in 200..299) inputStream else errorStream
        return stream?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * Sends one question to the first reachable business base and returns the
     * validated answer.
     *
     * @throws SupportException on a rejected or unconfirmed reply, with a human message.
     */
    fun ask(ctx: Context, question: String, invite: String): Answer {
        val body =
                JSONObject()
                    .put("question", question)
                    .put("code", invite.trim())
                    .put("client_id", clientId(ctx))
                    .put("platform", "android")
                    .toString()
                    .toByteArray(Charsets.UTF_8)
        val path = "/api/support/ask"
        // The base is chosen by an OPTIONS probe first, so the POST goes to that single base and
        // is never retried on another one.
        val conn = open(path, "POST", body, bases = listOf(selectBusinessBase()))
        try {
            val raw = conn.readBody()
            // The 409 check comes before the 2xx check, so a conflict reply surfaces as the marker
            // "human_active" instead of a generic HTTP error.
            if (conn.responseCode == 409) {
                throw SupportException("human_active")
            }
            if (conn.responseCode !in 200..299) {
                throw SupportException("HTTP ${conn.responseCode}")
            }
            val reply = JSONObject(raw)
            val text = reply.optString("answer")
            val kind = reply.optString("kind")
            // A blank answer or an unknown kind is rejected even on a 2xx reply, so a malformed
            // body is never shown as an answer.
            if (text.isBlank() || kind !in setOf("assistant", "static")) {
                throw SupportException("Ответ не подтверждён")
            }
            return Answer(text, assistant = kind == "assistant")
        } finally {
            conn.disconnect()
        }
    }

    fun clientId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Reuse the stored id only if it is present and long enough; otherwise
        // generate and persist a fresh one.
        prefs.getString(KEY_CLIENT_ID, null)?.let { if (it.length >= 8) return it }
        val fresh = UUID.randomUUID().toString()
        // apply() writes in the background, so two calls made before the first id is stored could
        // each create a different id.
        prefs.edit().putString(KEY_CLIENT_ID, fresh).apply()
        return fresh
    }

    /** Message shown when the assistant cannot be reached at all. */
    const val OFFLINE_ANSWER =
        "Не удалось связаться с помощником — похоже, сети сейчас нет совсем.\n\n" +
            "Что можно попробовать: проверьте интернет без подключения Aegis, смените локацию " +
            "или профиль, перезапустите приложение.\n\n" +
            "Напишите нам на support@helpdesk.example — ответим и разберёмся."
}
