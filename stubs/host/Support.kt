// Stand-in for the backend's support assistant (/api/support) and human support desk
// (/api/human-support), part of BackendStandIn. Test code only: transcripts and tickets live in
// memory, answers are computed from the question and the account's stored state.
package com.fenvebex.vpn.standin

import com.fenvebex.vpn.standin.BackendStandIn.lock
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.time.Instant
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

internal object Support {
    private val s = BackendStandIn
    private val transcripts = HashMap<Pair<String, String>, MutableList<Pair<String, String>>>()
    private val tickets = LinkedHashMap<String, Ticket>()
    /** (code, idempotency key) → (payload, status, reply). */
    private val done = HashMap<Pair<String, String>, Triple<String, Int, JSONObject>>()

    private class Ticket(val id: String, val invite: String) {
        var status = "open"
        val createdAt: Instant = Instant.now()
        var updatedAt: Instant = createdAt
        val messages = ArrayList<Message>()
    }

    private class Message(val id: String, val author: String, val text: String, val photo: ByteArray?) {
        val createdAt: Instant = Instant.now()
    }

    fun reset() {
        transcripts.clear(); tickets.clear(); done.clear()
    }

    fun serve(call: Call) = synchronized(lock) {
        val p = call.path
        when {
            call.method == "OPTIONS" && p == "/api/support/ask" -> {
                call.ex.responseHeaders.set("Allow", "OPTIONS, POST")
                call.send(204, ByteArray(0), "application/json")
            }
            call.method == "POST" && p == "/api/support/ask" -> ask(call)
            call.method == "GET" && p == "/api/support/history" -> {
                val code = call.header("X-Aegis-Access-Code").orEmpty()
                if (code !in s.accounts) return@synchronized call.error(401, "invalid_access_code")
                val entries = transcripts[code to call.query["client_id"].orEmpty()].orEmpty()
                call.json(200, JSONObject().put("messages", JSONArray(entries.map {
                    JSONObject().put("role", it.first).put("content", it.second)
                })))
            }
            call.method == "POST" && p == "/api/support/clear" -> {
                val code = call.body.optString("code")
                if (code !in s.accounts) return@synchronized call.error(401, "invalid_access_code")
                transcripts.remove(code to call.body.optString("client_id"))
                call.json(200, JSONObject().put("ok", true))
            }
            p.startsWith("/api/human-support/tickets") -> human(call, p.removePrefix("/api/human-support/tickets"))
            else -> call.error(404, "not_found")
        }
    }

    private fun ask(call: Call) {
        val code = call.body.optString("code")
        val account = s.accounts[code] ?: return call.error(401, "invalid_access_code")
        // While a person handles the account, the assistant steps aside and records nothing.
        if (tickets.values.any { it.invite == code && it.status == "open" }) return call.error(409, "human_active")
        val question = call.body.optString("question")
        val q = question.lowercase()
        val answer = when {
            "подключ" in q -> "Если не подключается: проверьте интернет без VPN, смените локацию или протокол " +
                "(«Устойчивый» работает там, где обычное подключение нестабильно), перезапустите приложение."
            "почт" in q -> "Вход по почте: введите адрес, получите письмо с кодом и введите код в приложении. " +
                if (account.email != null) "Почта к аккаунту уже привязана." else "Почта к аккаунту пока не привязана."
            "продл" in q || "подписк" in q -> {
                val status = Accounts.status(account)
                val end = account.expiresAt?.toString()?.take(10) ?: "—"
                "Подписка: ${statusWord(status)}, действует до $end. Продлить: https://edge.vpn-main.example/account/renew"
            }
            "устройств" in q -> "Подключено устройств: ${account.devices.values.count { it.status == "active" }} " +
                "из ${account.deviceLimit}. Лишние можно отвязать в разделе «Устройства»."
            else -> "Не нашёл готового ответа. Напишите во вкладке «Человек» — ответит сотрудник поддержки."
        }
        transcripts.getOrPut(code to call.body.optString("client_id")) { mutableListOf() }
            .apply { add("user" to question); add("assistant" to answer) }
        call.json(200, JSONObject().put("answer", answer).put("kind", "static"))
    }

    private fun statusWord(status: String) = when (status) {
        "active" -> "активна"
        "expiring" -> "скоро закончится"
        "expired" -> "закончилась"
        else -> "не оформлена"
    }

    private fun human(call: Call, rest: String) {
        val code = call.header("X-Aegis-Access-Code").orEmpty()
        if (code !in s.accounts) return call.error(401, "invalid_access_code")
        val parts = rest.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        if (parts.isEmpty()) {
            if (call.method == "POST") return post(call, code, null)
            val mine = tickets.values.filter { it.invite == code }.sortedByDescending { it.updatedAt }
            return call.json(200, JSONObject().put("tickets", JSONArray(mine.map(::summary))))
        }
        val ticket = tickets[parts[0]] ?: return call.error(404, "ticket_not_found")
        if (ticket.invite != code) return call.error(403, "forbidden")
        when {
            parts.size == 1 && call.method == "GET" -> call.json(200, full(ticket))
            parts.size == 2 && parts[1] == "messages" && call.method == "POST" -> post(call, code, ticket)
            parts.size == 3 && parts[1] == "photos" && call.method == "GET" -> {
                val photo = ticket.messages.firstOrNull { it.id == parts[2] }?.photo ?: return call.error(404, "photo_not_found")
                call.send(200, photo, if (photo[0] == 0x89.toByte()) "image/png" else "image/jpeg")
            }
            else -> call.error(404, "not_found")
        }
    }

    /** A new ticket ([ticket] null) or a reply; a repeated key replays its stored result. */
    private fun post(call: Call, code: String, ticket: Ticket?) {
        val b = call.body
        val key = b.optString("idempotency_key")
        val text = b.optString("message")
        val photoText = b.optString("photo")
        val payload = "${ticket?.id}|$text|$photoText"
        done[code to key]?.let { (before, status, reply) ->
            return if (before == payload) call.json(status, reply) else call.error(409, "idempotency_conflict")
        }
        if (key.isBlank() || text.isBlank() && photoText.isEmpty() || text.codePointCount(0, text.length) > 2000) {
            return call.error(400, "invalid_message")
        }
        if (ticket != null && (ticket.status == "closed" || ticket.messages.size >= 100)) return call.error(409, "ticket_closed")
        val photo = if (photoText.isEmpty()) null else {
            val bytes = runCatching { Base64.getDecoder().decode(photoText) }.getOrNull() ?: return call.error(422, "photo_invalid")
            val png = bytes.size > 8 && bytes[0] == 0x89.toByte() && String(bytes, 1, 3) == "PNG"
            val jpeg = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
            if (!png && !jpeg) return call.error(415, "photo_type")
            if (bytes.size > 2 * 1024 * 1024) return call.error(413, "photo_too_large")
            if (runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() == null) return call.error(422, "photo_invalid")
            bytes
        }
        val target = ticket ?: Ticket("t-" + s.token(6), code).also { tickets[it.id] = it }
        target.messages += Message("m-" + s.token(6), "user", text.ifBlank { "Фотография" }, photo)
        target.updatedAt = Instant.now()
        val reply = full(target)
        done[code to key] = Triple(payload, 200, reply)
        call.json(200, reply)
    }

    private fun summary(t: Ticket) = JSONObject().put("id", t.id).put("status", t.status)
        .put("created_at", t.createdAt.toString()).put("updated_at", t.updatedAt.toString())

    private fun full(t: Ticket) = JSONObject().put("ticket", summary(t).put("messages", JSONArray(t.messages.map {
        JSONObject().put("id", it.id).put("author", it.author).put("text", it.text)
            .put("created_at", it.createdAt.toString()).put("photo", it.photo != null)
    })))

    fun operatorReply(ticketId: String, text: String) = synchronized(lock) {
        val t = tickets[ticketId] ?: error("no ticket $ticketId")
        t.messages += Message("m-" + s.token(6), "operator", text, null)
        t.updatedAt = Instant.now()
    }

    fun close(ticketId: String) = synchronized(lock) {
        val t = tickets[ticketId] ?: error("no ticket $ticketId")
        t.status = "closed"
        t.updatedAt = Instant.now()
    }

    fun ticketIds(invite: String): List<String> = synchronized(lock) {
        tickets.values.filter { it.invite == invite }.map { it.id }
    }
}
