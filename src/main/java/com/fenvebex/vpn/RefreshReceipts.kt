/*
 * Keeps location refresh reports as JSON receipts in SecretPreferences, matched by a hash of the
 * code plus the operation id, aged out after 24 hours and capped at the newest 64. begin stores a
 * report once and marks it in flight, finish swaps in the final report and clears the mark,
 * pending returns the owner's receipts not in flight, and delivered deletes one. Every public
 * method is synchronized, so each read-modify-write of the stored list runs alone within this
 * process.
 */
package com.fenvebex.vpn

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object RefreshReceipts {
    private const val KEY = "location_refresh_receipts"
    private const val LIFETIME = 24 * 60 * 60 * 1000L
    /**
     * Held only in memory and keyed by operation id alone, so after a restart every stored receipt
     * counts as pending.
     */
    private val inFlight = mutableSetOf<String>()

    private fun owner(code: String): String =
        Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.UTF_8)),
            Base64.NO_WRAP)

    private fun recent(ctx: Context): JSONArray {
        // Expired entries are only filtered out here; they leave storage on the next save.
        val old = JSONArray(SecretPreferences[ctx].getString(KEY, "[]"))
        return JSONArray(
            List(old.length()) { old.getJSONObject(it) }
                .filter { System.currentTimeMillis() - it.getLong("time") < LIFETIME })
    }

    private fun save(ctx: Context, values: JSONArray) {
        SecretPreferences[ctx].edit()
            .putString(KEY, JSONArray(List(values.length()) { values.getJSONObject(it) }.takeLast(64)).toString())
            .commit()
    }

    @Synchronized
    fun begin(ctx: Context, code: String, r: LocationRefreshReport): Boolean {
        val receipts = recent(ctx)
        for (i in 0 until receipts.length()) {
            val current = receipts.getJSONObject(i)
            // A live receipt for the same owner and operation makes begin return false without
            // marking anything in flight.
            if (current.optString("owner") == owner(code) &&
                current.optString("operation_id") == r.id) return false
        }
        receipts.put(
            r.json()
                .put("owner", owner(code))
                .put("time", System.currentTimeMillis()))
        save(ctx, receipts)
        inFlight.add(r.id)
        return true
    }

    @Synchronized
    fun finish(ctx: Context, code: String, r: LocationRefreshReport) {
        val old = recent(ctx)
        val next = JSONArray()
        for (i in 0 until old.length()) {
            val current = old.getJSONObject(i)
            // Any earlier receipt for this operation is dropped so the final one is appended with
            // a fresh time.
            if (current.optString("owner") != owner(code) ||
                current.optString("operation_id") != r.id) next.put(current)
        }
        next.put(
            r.json()
                .put("owner", owner(code))
                .put("time", System.currentTimeMillis()))
        try {
            save(ctx, next)
        } finally {
            inFlight.remove(r.id)
        }
    }

    @Synchronized
    fun release(id: String) {
        inFlight.remove(id)
    }

    @Synchronized
    fun pending(ctx: Context, code: String): List<LocationRefreshReport> =
        recent(ctx).let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.filter {
                it.optString("owner") == owner(code) && it.optString("operation_id") !in inFlight
            }.map {
                val report = LocationRefreshReport.read(it)
                // A started receipt that is not in flight has no running work in this process, so
                // it is reported as failed.
                if (report.phase == "started") report.copy(phase = "failed", reason = "unknown") else report
            }
        }

    @Synchronized
    fun delivered(ctx: Context, code: String, id: String) {
        val all = recent(ctx)
        val next = JSONArray()
        for (i in 0 until all.length()) {
            val current = all.getJSONObject(i)
            if (current.optString("owner") != owner(code) || current.optString("operation_id") != id) {
                next.put(current)
            }
        }
        // Storage is written only when a receipt was actually removed.
        if (next.length() != all.length()) save(ctx, next)
    }
}
