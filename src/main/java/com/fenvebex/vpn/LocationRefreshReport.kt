/*
 * Models one location-refresh report and derives follow-ups from it. manual starts a fresh
 * operation, applied and failed copy it into a final phase, and read restores one from JSON. For
 * poll reports, json sends only device, platform and phase.
 */
package com.fenvebex.vpn

import java.io.IOException
import java.util.UUID
import org.json.JSONObject

/**
 * Accepts 32 lowercase hex digits or a lowercase dashed UUID, which is the form manual generates.
 */
private val locationOperationId = Regex("(?:[0-9a-f]{32}|[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})")
private val locationDeviceId = Regex("[A-Za-z0-9_-]{2,64}")

data class LocationRefreshReport(
    val device: String,
    val id: String,
    val phase: String,
    val received: Int = 0,
    val offered: Int = 0,
    val reason: String = "none"
) {
    fun json() = JSONObject()
        .put("device_id", device)
        .put("platform", "android")
        .put("phase", phase)
        .also { if (phase != "poll") it.put("operation_id", id).put("received", received).put("offered", offered).put("reason", reason) }

    fun applied(result: BootstrapClient.RedeemResult): LocationRefreshReport {
        // Counts distinct non-blank location ids. If profiles exist but none has an id, they still
        // count as one, so two blank-id profiles give 1 and no profiles give 0.
        val applied = result.profiles.map { it.locationId }.filter(String::isNotBlank).toSet().size
            .let { if (it == 0 && result.profiles.isNotEmpty()) 1 else it }
        // Offered never falls below applied. For example, 2 applied of 3 offered becomes
        // partial/unavailable, and 3 applied with 2 offered becomes applied with offered 3.
        val offered = maxOf(result.locationsOffered, applied)
        return copy(phase = if (applied < offered) "partial" else "applied", received = applied, offered = offered,
            reason = if (applied < offered) "unavailable" else "none")
    }

    fun failed(error: Throwable) = copy(
        phase = "failed",
        reason = when {
            error is BootstrapClient.UnreachableException || error is IOException -> "network"
            // Network errors match first, and errorCode is read only after the smart cast to
            // BootstrapException holds.
            error !is BootstrapClient.BootstrapException -> "unknown"
            error.errorCode == "provisioning_disabled" -> "unavailable"
            error.errorCode == "trial_quota_exhausted" -> "trial_quota_exhausted"
            error.errorCode == "invite_revoked" || error.errorCode == "expired" || error.errorCode == "subscription_expired" -> "expired"
            error.errorCode == "trial_quota_unavailable" || error.errorCode == "xui_failed" || error.errorCode == "awg_failed" -> "unavailable"
            else -> "unknown"
        }
    )

    companion object {
        fun validId(id: String) = id.matches(locationOperationId)
        fun validDevice(id: String) = id.matches(locationDeviceId)
        fun manual(device: String) = LocationRefreshReport(device, UUID.randomUUID().toString(), "started")
        fun read(json: JSONObject) = LocationRefreshReport(
            json.getString("device_id"), json.getString("operation_id"), json.getString("phase"),
            json.getInt("received"), json.getInt("offered"), json.getString("reason")
        )
    }
}
