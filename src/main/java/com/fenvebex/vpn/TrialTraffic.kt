package com.fenvebex.vpn

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * Decoded `trial_traffic` block of an access response.
 *
 * Null-safe: every field degrades on its own, and a missing `expires_at`
 * becomes empty. [termExpired] and [exhausted] are nullable; null means
 * "unknown, do NOT gate by this field". [balance] carries the byte amounts.
 */
data class TrialTraffic(
    /** ISO-8601 term end; absent on the wire → empty → [pastTerm] null (unknown). */
    val expiresAt: String,
    /** Reported term verdict; null = the field was absent on the wire. */
    val termExpired: Boolean?,
    /** Exhaustion verdict; null = unknown. From a flat root (no `trial_traffic`
     * block) it is true only for a `quota_exhausted` lockout without
     * `traffic_unavailable`, null otherwise. */
    val exhausted: Boolean?,
    val balance: Balance?,
    /** Whether access is blocked; [accessState] says why ('active'|'suspended'|'revoked',
     * empty for anything else). false from a flat root. */
    val accessBlocked: Boolean = false,
    val accessState: String = "",
) {
    /** Term verdict — the reported field, else a local end-vs-now compare
     * (instant precision). */
    fun pastTerm(now: Instant = Instant.now()): Boolean? =
        termExpired ?: runCatching { !Instant.parse(expiresAt).isAfter(now) }.getOrNull()

    data class Balance(
        /** Positive byte limit; [available] never exceeds it. */
        val limit: Long,
        val available: Long,
        /** Raw measured bytes. */
        val measured: Long,
        val uncertain: Long,
        val stranded: Long,
    )

    companion object {
        fun from(response: JSONObject): TrialTraffic? {
            val block = response.optJSONObject("trial_traffic")
            // A root without a `trial_traffic` block is still read when its plan
            // is trial, using the flat `{quota_exhausted, traffic_unavailable}` keys.
            if (block == null && response.optString("plan") != "trial") return null
            // The block's string wins over the root's; a non-string value at either level is
            // skipped.
            val expiresAt = (block?.opt("expires_at") as? String)
                ?: (response.opt("expires_at") as? String) ?: ""
            // A non-boolean value, such as the string "true", reads as absent, so [pastTerm] falls
            // back to comparing `expires_at`.
            val termExpired = block?.opt("term_expired") as? Boolean
            if (block == null) {
                // Yields true or null, never false; a missing flag leaves gating undecided.
                val flatExhausted = true.takeIf {
                    // Only a JSON boolean true counts for `quota_exhausted`; a string "true"
                    // leaves the result null.
                    response.opt("quota_exhausted") == true && !response.optBoolean("traffic_unavailable")
                }
                // A flat root has no term verdict or balance, so [pastTerm] relies on `expires_at`
                // alone.
                return TrialTraffic(expiresAt, null, flatExhausted, null)
            }
            // Only a JSON boolean true unlocks the balance; `"true"` or 1 leaves it null.
            val balance = if (block.opt("known") == true) {
                // A zero limit is rejected, so a zero-byte quota never produces a Balance.
                val limit = amountOf(block, "limit_bytes")?.takeIf { it > 0 }
                // Available is kept only when a positive limit exists and it does not exceed that
                // limit; for example, limit 100 with available 150 gives null.
                val available = limit?.let { amountOf(block, "available_bytes")?.takeIf { a -> a <= it } }
                // Within one known:true root, exhausted == (available == 0).
                // A contradicting body is fully discarded rather than half-trusted.
                available?.takeIf { block.opt("exhausted") == (it == 0L) }?.let {
                    // Any missing or invalid amount drops the whole balance, so a partial body
                    // never yields a Balance.
                    Balance(
                        limit = limit ?: return@let null,
                        available = it,
                        measured = amountOf(block, "measured_bytes") ?: return@let null,
                        uncertain = amountOf(block, "uncertain_bytes") ?: return@let null,
                        stranded = amountOf(block, "stranded_bytes") ?: return@let null,
                    )
                }
            } else {
                null
            }
            // The block's own `exhausted` key is only a consistency check; the verdict here comes
            // from the balance alone and is null whenever the balance was discarded.
            return TrialTraffic(
                expiresAt = expiresAt,
                termExpired = termExpired,
                exhausted = balance?.let { it.available == 0L },
                balance = balance,
                accessBlocked = block.opt("access_blocked") == true,
                accessState = block.optString("access_state").takeIf { it in setOf("active", "suspended", "revoked") }.orEmpty(),
            )
        }

        /** Non-negative integral amount under [key]; null for anything else. */
        private fun amountOf(block: JSONObject, key: String): Long? =
            when (val value = block.opt(key)) {
                is Long -> value
                is Int -> value.toLong()
                else -> null
            }?.takeIf { it >= 0 }
    }
}

private val trialLocale: Locale = Locale.forLanguageTag("ru-RU")

internal fun Long.trafficAmount(): String {
    val bytes = this
    val (base, unit) = when {
        // Zero is shown in gigabytes, so an empty quota reads "0 ГБ" rather than "0 Б".
        bytes == 0L -> 1_000_000_000L to "ГБ"
        bytes >= 1_000_000_000L -> 1_000_000_000L to "ГБ"
        bytes >= 1_000_000L -> 1_000_000L to "МБ"
        bytes >= 1_000L -> 1_000L to "КБ"
        else -> 1L to "Б"
    }
    val format = NumberFormat.getNumberInstance(trialLocale)
    format.maximumFractionDigits = 2
    format.roundingMode = RoundingMode.DOWN
    // Decimal units and DOWN rounding never overstate traffic: 1_999_999 bytes gives "1,99 МБ".
    // Division by a power of ten always terminates, so divide cannot throw.
    return "${format.format(BigDecimal.valueOf(bytes).divide(BigDecimal.valueOf(base)))} $unit"
}

internal fun TrialTraffic.deadlineText(): String {
    // A missing or unparseable expiresAt falls back to a fixed message instead of throwing.
    val date = runCatching {
        DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm z", trialLocale)
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(expiresAt))
    }.getOrElse { return "Сервис пока не подтвердил дату окончания пробы." }

    // Only an explicit true counts as expired; null reads as still running.
    return if (termExpired == true) "Пробный период закончился $date." else "Срок пробного периода до $date."
}
