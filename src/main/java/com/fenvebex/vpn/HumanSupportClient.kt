/*
 * Talks to a human-support ticket service: lists tickets, loads one ticket with its messages,
 * downloads message photos, and creates tickets or posts replies with an optional photo. Every
 * public call goes through request, which rejects a blank access code. Reads try each base in
 * BootstrapClient.BUSINESS_BASES in turn, while writes first pick one base with an OPTIONS probe
 * and post only there. Replies are parsed strictly into Summary, Message and Ticket, and every
 * error reaches callers as a Failure with a short kind string.
 */
package com.fenvebex.vpn

import android.graphics.Bitmap
import android.util.Base64
import org.json.JSONObject

object HumanSupportClient {
    /**
     * The kind is one of "invalid", "unavailable", "login", "forbidden", "conflict", "rate",
     * "photo" or "uncertain", the last used when a write may or may not have taken effect.
     */
    class Failure(val kind: String) : Exception(kind)

    data class Summary(val id: String, val status: String, val createdAt: String, val updatedAt: String)

    data class Message(val id: String, val author: String, val text: String, val createdAt: String, val photo: Boolean = false)

    data class Ticket(val summary: Summary, val messages: List<Message>)

    /**
     * Accepts only a non-empty JSON string, so a number such as "id": 5, a JSON null or a missing
     * key all throw Failure("invalid").
     */
    private fun string(o: JSONObject, name: String): String = (o.opt(name) as? String)?.takeIf(String::isNotEmpty)
        ?: throw Failure("invalid")

    private fun summary(o: JSONObject): Summary {
        /**
         * Any status other than exactly "open" or "closed" rejects the whole summary.
         */
        val status = string(o, "status"); if (status != "open" && status != "closed") throw Failure("invalid")
        return Summary(string(o, "id"), status, string(o, "created_at"), string(o, "updated_at"))
    }

    private fun ticket(o: JSONObject): Ticket {
        val root = o.optJSONObject("ticket") ?: throw Failure("invalid")
        val items = root.optJSONArray("messages") ?: throw Failure("invalid")
        val summary = summary(root)
        // One null entry or one bad author in the messages array rejects the entire ticket rather
        // than dropping that message.
        return Ticket(summary, List(items.length()) { index ->
            val m = items.optJSONObject(index) ?: throw Failure("invalid")
            val author = string(m, "author"); if (author != "user" && author != "operator") throw Failure("invalid")
            // The photo flag is set only for a JSON boolean true, so a string "true" or a missing
            // key gives false.
            Message(string(m, "id"), author, string(m, "text"), string(m, "created_at"), m.opt("photo") == true)
        })
    }

    /**
     * Probes bases in order with short 5-second timeouts and returns the first that answers
     * OPTIONS with 2xx. Redirects are not followed, so a 3xx counts as a miss.
     */
    private fun selectBase(): String {
        for (base in BootstrapClient.BUSINESS_BASES) {
            var connection: java.net.HttpURLConnection? = null
            try {
                connection = java.net.URL("$base/api/support/ask").openConnection() as java.net.HttpURLConnection
                connection.requestMethod = "OPTIONS"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.instanceFollowRedirects = false
                if (connection.responseCode in 200..299) return base
            } catch (ignored: Exception) {
            } finally {
                connection?.disconnect()
            }
        }
        throw Failure("unavailable")
    }

    private fun <T> call(base: String, path: String, code: String, body: JSONObject?, read: (java.net.HttpURLConnection) -> T): T {
        var connection: java.net.HttpURLConnection? = null
        try {
            // Photo uploads and downloads get a 90-second read timeout instead of 20 seconds.
            val photo = body?.has("photo") == true || path.contains("/photos/")
            connection = java.net.URL("$base$path").openConnection() as java.net.HttpURLConnection
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = if (photo) 90000 else 20000
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("X-Aegis-Access-Code", code)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val bytes = body.toString().toByteArray()
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw Failure(when (status) {
                    401 -> "login"; 403 -> "forbidden"; 409 -> "conflict"; 429 -> "rate"
                    413, 415, 422 -> "photo"
                    else -> if (body != null && status >= 500) "uncertain" else "unavailable"
                })
            }
            // read runs before the finally block disconnects, so it must consume the stream inside
            // the lambda.
            return read(connection)
        } catch (error: Failure) { throw error }
        catch (ignored: Exception) { throw Failure(if (body == null) "unavailable" else "uncertain") }
        finally { connection?.disconnect() }
    }

    private fun <T> request(path: String, code: String, body: JSONObject?, read: (java.net.HttpURLConnection) -> T): T {
        if (code.isBlank()) throw Failure("login")
        // A write goes to a single probed base, so a failure is never retried against a second
        // base.
        if (body != null) return call(selectBase(), path, code, body, read)
        for (base in BootstrapClient.BUSINESS_BASES) {
            try {
                return call(base, path, code, null, read)
            } catch (error: Failure) {
                // Only "unavailable" moves on to the next base. Kinds like "login" or "invalid"
                // stop the loop at once.
                if (error.kind != "unavailable") throw error
            }
        }
        throw Failure("unavailable")
    }

    private fun request(path: String, code: String, body: JSONObject? = null): JSONObject = request(path, code, body) { connection ->
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        // Unparseable JSON is "invalid" for a read and "uncertain" for a write.
        try { JSONObject(text) } catch (ignored: Exception) { throw Failure(if (body != null) "uncertain" else "invalid") }
    }

    /**
     * URL-encoding keeps an id containing '/' or '?' inside a single path segment.
     */
    private fun path(id: String) = "/api/human-support/tickets/${java.net.URLEncoder.encode(id, "UTF-8")}"
    fun list(code: String): List<Summary> = request("/api/human-support/tickets", code).optJSONArray("tickets")?.let { items ->
        List(items.length()) { summary(items.optJSONObject(it) ?: throw Failure("invalid")) }
    } ?: throw Failure("invalid")
    fun detail(code: String, id: String) = ticket(request(path(id), code))
    fun photo(code: String, id: String, messageId: String): Bitmap = request(
        "${path(id)}/photos/${java.net.URLEncoder.encode(messageId, "UTF-8")}", code, null,
    ) { connection ->
        val mime = connection.contentType?.substringBefore(';')
        // The Content-Type is compared without parameters, so "image/png; x=y" passes. A declared
        // length above MAX_BYTES is rejected before reading, but an unknown length of -1 passes
        // this check.
        if (mime !in setOf("image/jpeg", "image/png") || connection.contentLengthLong > HumanSupportPhoto.MAX_BYTES) {
            throw Failure("photo")
        }
        val bytes = connection.inputStream.use { HumanSupportPhoto.readLimited(it, HumanSupportPhoto.MAX_BYTES) }
        HumanSupportPhoto.decode(bytes)
    }
    private fun message(text: String, key: String, photo: ByteArray?) = JSONObject()
        .put("message", text).put("idempotency_key", key).apply {
            if (photo != null) {
                // An empty or oversized photo fails before any network call. NO_WRAP keeps the
                // Base64 text free of line breaks.
                if (photo.isEmpty() || photo.size > HumanSupportPhoto.MAX_BYTES) throw Failure("photo")
                put("photo", Base64.encodeToString(photo, Base64.NO_WRAP))
            }
        }
    /**
     * Once the server accepted the request, a reply that won't parse means the ticket may exist
     * anyway, so any parse Failure becomes "uncertain".
     */
    fun create(code: String, text: String, key: String, photo: ByteArray? = null): Ticket =
        request("/api/human-support/tickets", code, message(text, key, photo).put("consent", true)).let { response ->
            try { ticket(response) }
            catch (ignored: Failure) { throw Failure("uncertain") }
        }
    fun reply(code: String, id: String, text: String, key: String, photo: ByteArray? = null): Ticket =
        request("${path(id)}/messages", code, message(text, key, photo)).let { response ->
            try { ticket(response) }
            catch (ignored: Failure) { throw Failure("uncertain") }
        }
}
