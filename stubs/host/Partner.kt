// Stand-in for the backend's partner program (/api/partners), part of BackendStandIn. Test code
// only: a ledger per account in memory; every operation is keyed by its idempotency key, so a
// resent key gets the stored result and applies nothing twice.
package com.fenvebex.vpn.standin

import com.fenvebex.vpn.standin.BackendStandIn.lock
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

internal object Partner {
    private val s = BackendStandIn
    private const val TERMS = "2026-11-01"
    private val prices = mapOf("month" to 29_900L, "year" to 299_000L)
    private val days = mapOf("month" to 30L, "year" to 365L)
    private val networks = listOf("TRC20", "TON")
    private const val PAYOUT_MIN = 100_000L
    private val ledgers = HashMap<String, Ledger>()
    /** (code, key) → (payload, status, reply); the reply is the operation object. */
    private val operations = HashMap<Pair<String, String>, Triple<String, Int, JSONObject>>()

    private class Ledger {
        var mode = "active"
        var accepted = ""
        var referral = ""
        var available = 0L
        var reserved = 0L
        var credited = 0L
        var service: JSONObject? = null
        val sales = ArrayList<JSONObject>()
        val payouts = ArrayList<JSONObject>()
    }

    fun reset() {
        ledgers.clear(); operations.clear()
    }

    private fun ledger(invite: String) = ledgers.getOrPut(invite) { Ledger() }

    /** A paid referral sale of [minor] reward, available at once (the test's stand-in for a customer). */
    fun credit(invite: String, minor: Long) = synchronized(lock) {
        s.account(invite)
        val l = ledger(invite)
        l.available += minor
        l.sales += JSONObject().put("id", "s-" + s.token(6)).put("kind", "referral").put("tariff", "month")
            .put("amount_minor", minor * 10).put("reward_minor", minor).put("status", "available")
            .put("created_at", Instant.now().toString())
        Unit
    }

    /** active / read_only / off. */
    fun setMode(invite: String, mode: String) = synchronized(lock) { ledger(invite).mode = mode }

    fun serve(call: Call) = synchronized(lock) {
        val code = call.header("Authorization").orEmpty().removePrefix("Bearer ")
        val account = s.accounts[code] ?: return@synchronized call.error(401, "invalid_access_code")
        val l = ledger(code)
        val p = call.path.removePrefix("/api/partners")
        if (call.method == "GET") {
            return@synchronized when {
                p == "/summary" -> call.json(200, summary(l))
                p == "/sales" -> call.json(200, JSONObject().put("sales", JSONArray(l.sales.takeLast(100).reversed())))
                p == "/payouts" -> call.json(200, JSONObject().put("payouts", JSONArray(l.payouts.takeLast(100).reversed())))
                p.startsWith("/operations/") -> call.json(200, operations[code to p.removePrefix("/operations/")]?.third
                    ?: JSONObject().put("status", "not_found"))
                else -> call.error(404, "not_found")
            }
        }
        val kind = mapOf("/terms/accept" to "terms", "/service" to "service", "/service/status" to "service",
            "/credit" to "credit", "/payouts" to "payout")[p] ?: return@synchronized call.error(404, "not_found")
        val body = call.body
        val key = body.optString("idempotency_key")
        body.remove("idempotency_key")
        val payload = "$p|" + body.keys().asSequence().sorted().joinToString("|") { "$it=${body.get(it)}" }
        // The key is looked up before anything is applied, so a resend never applies twice.
        operations[code to key]?.let { (before, status, reply) ->
            return@synchronized if (before == payload) call.json(status, reply) else call.error(409, "idempotency_conflict")
        }
        if (l.mode == "off") return@synchronized call.error(403, "partners_disabled")
        val (status, reply) = when (val refusal = refusal(l, p, body)) {
            null -> 200 to JSONObject().put("status", "confirmed").put("kind", kind).put("id", apply(l, account, p, body))
            else -> 409 to JSONObject().put("status", "failed").put("kind", kind).put("id", "").put("error", refusal)
        }
        operations[code to key] = Triple(payload, status, reply)
        call.json(status, reply)
    }

    private fun refusal(l: Ledger, path: String, b: JSONObject): String? {
        val terms = b.optString("terms_version")
        val tariff = b.optString("tariff")
        val amount = b.optLong("amount_minor")
        return when {
            l.mode == "read_only" -> "partners_read_only"
            terms != TERMS -> "terms_changed"
            path == "/terms/accept" -> null
            l.accepted != TERMS -> "terms_acceptance_required"
            path == "/service" && l.service != null -> "service_exists"
            path == "/service/status" && (l.service?.optString("id") != b.optString("service_id") ||
                b.optString("status") !in setOf("active", "paused")) -> "service_not_found"
            path == "/credit" && prices[tariff] == null -> "invalid_tariff"
            path == "/credit" && prices[tariff] != b.optLong("expected_amount_minor") -> "price_changed"
            path == "/credit" && l.available < prices.getValue(tariff) -> "insufficient_balance"
            path == "/payouts" && amount < PAYOUT_MIN -> "payout_below_minimum"
            path == "/payouts" && b.optString("network") !in networks -> "invalid_network"
            path == "/payouts" && b.optString("address").trim().length < 10 -> "invalid_address"
            path == "/payouts" && l.available < amount -> "insufficient_balance"
            else -> null
        }
    }

    /** Applies a checked operation; returns the id of what it made or changed. */
    private fun apply(l: Ledger, account: BackendStandIn.Account, path: String, b: JSONObject): String = when (path) {
        "/terms/accept" -> {
            l.accepted = TERMS
            if (l.referral.isEmpty()) l.referral = account.invite.take(6)
            l.referral
        }
        "/service" -> {
            val id = "svc-" + s.token(4)
            l.service = JSONObject().put("id", id).put("name", b.optString("name")).put("description", b.optString("description"))
                .put("status", "active").put("url", "https://partner-portal.example/s/$id")
                .put("offers", JSONArray(prices.map { (tariff, price) ->
                    JSONObject().put("id", "$id-$tariff").put("tariff", tariff).put("price_minor", price)
                }))
            id
        }
        "/service/status" -> l.service!!.put("status", b.optString("status")).getString("id")
        "/credit" -> {
            val tariff = b.optString("tariff")
            l.available -= prices.getValue(tariff)
            l.credited += prices.getValue(tariff)
            // The credit extends this account's own subscription by the tariff's days.
            val now = Instant.now()
            val from = account.expiresAt?.takeIf { account.paid && it.isAfter(now) } ?: now
            account.paid = true
            account.trial = false
            account.plan = tariff
            account.expiresAt = from.plus(days.getValue(tariff), ChronoUnit.DAYS)
            "cr-" + s.token(6)
        }
        else -> {
            val amount = b.optLong("amount_minor")
            val address = b.optString("address").trim()
            l.available -= amount
            l.reserved += amount
            val id = "po-" + s.token(6)
            l.payouts += JSONObject().put("id", id).put("amount_minor", amount).put("network", b.optString("network"))
                .put("address_masked", address.take(4) + "…" + address.takeLast(4)).put("status", "pending")
                .put("created_at", Instant.now().toString())
            id
        }
    }

    private fun summary(l: Ledger): JSONObject {
        if (l.mode == "off") return JSONObject().put("enabled", false).put("mode", "off").put("currency", "RUB")
        val referral = if (l.accepted.isEmpty()) JSONObject.NULL else JSONObject().put("code", l.referral)
            .put("url", "https://partner-portal.example/r/${l.referral}").put("share_bps", 1000)
        return JSONObject()
            .put("enabled", true)
            .put("mode", l.mode)
            .put("currency", "RUB")
            .put("referral", referral)
            .put("balances", JSONObject().put("pending_minor", 0).put("available_minor", l.available)
                .put("reserved_minor", l.reserved).put("paid_minor", 0).put("credited_minor", l.credited).put("debt_minor", 0))
            .put("terms", JSONObject().put("version", TERMS).put("referral_share_bps", 1000).put("partner_share_bps", 2000)
                .put("hold_days", 14).put("payout_min_minor", PAYOUT_MIN).put("credits_enabled", true)
                .put("payouts_enabled", true).put("payout_networks", JSONArray(networks))
                .put("credit_prices", JSONObject().put("month_minor", prices["month"]).put("year_minor", prices["year"]))
                .put("credit_days", JSONObject().put("month", days["month"]).put("year", days["year"]))
                .put("url", "https://partner-portal.example/terms"))
            .put("stats", JSONObject().put("sales_count", l.sales.size).put("paid_sales_count", l.sales.size)
                .put("customers_count", l.sales.size))
            .put("service", l.service ?: JSONObject.NULL)
            .put("accepted_terms_version", l.accepted)
    }
}
