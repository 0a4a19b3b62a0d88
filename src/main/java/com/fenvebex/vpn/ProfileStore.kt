package com.fenvebex.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ProfileStore {
    private const val KEY_PROFILES = "profiles"         // JSON array
    private const val KEY_ACTIVE = "active_index"
    private const val KEY_INVITE = "invite"
    private const val KEY_DEVICE = "device_id"
    private const val KEY_EMAIL = "verified_email"
    private const val KEY_EMAIL_INVITE = "verified_email_invite"  // invite the email was verified for
    private const val KEY_TRIED_LOCS = "tried_locations"
    private const val KEY_REFRESH_PENDING = "pending_profile_refresh"
    private const val KEY_ENDED_TRIAL = "ended_trial_at"
    private const val KEY_AWAITING_TRIAL_PROFILE = "awaiting_trial_profile" // trial end date while awaiting a profile

    // This installation's stable random ID, minted once and then persisted.
    @Synchronized
    fun installationID(ctx: Context): String {
        // Synchronized so two first callers cannot mint different IDs. Once written, the stored
        // value always wins.
        prefs(ctx).getString("installation_id", null)?.let { return it }

        val minted = UUID.randomUUID().toString().replace("-", "")
        // commit() makes the ID durable before it is returned.
        prefs(ctx).edit().putString("installation_id", minted).commit()
        return minted
    }

    // Persisted (invite, device id) pairs whose revocation is replayed later.
    private val revokeLock = Any()

    /**
     * An identical (code, device) pair is stored only once, so repeated queuing does not lead to
     * duplicate revoke calls.
     */
    fun queueRevocation(ctx: Context, code: String, device: String) = synchronized(revokeLock) {
        val r = JSONArray(prefs(ctx).getString("pending_revocations", "[]"))
        var dup = false
        for (i in 0 until r.length()) {
            val e = r.getJSONObject(i)
            if (e.optString("code") == code && e.optString("device") == device) dup = true
        }
        if (!dup) {
            r.put(JSONObject().put("code", code).put("device", device))
            // commit() writes synchronously, so the entry is on disk before this returns.
            prefs(ctx).edit().putString("pending_revocations", r.toString()).commit()
        }
    }

    // Replay queued revocations. An invalid code drops the entry; any other failure keeps it
    // for the next attempt.
    fun flushRevocations(ctx: Context, revoke: (String, String) -> Unit = BootstrapClient::revokeOwnDevice) = synchronized(AccountMutationLock) {
        // Take a snapshot under revokeLock so revoke() can run without holding it, and
        // queueRevocation is not blocked by network calls.
        val pending = synchronized(revokeLock) {
            JSONArray(prefs(ctx).getString("pending_revocations", "[]"))
        }
        for (i in 0 until pending.length()) {
            val entry = pending.getJSONObject(i)
            val code = entry.getString("code")
            val device = entry.getString("device")
            try {
                revoke(code, device)
            } catch (_: BootstrapClient.CodeInvalidException) {
                // The code is no longer valid: drop the entry.
            } catch (_: Exception) {
                // Skips the removal below, so the entry stays queued for the next flush.
                continue // keep the entry for a later attempt
            }
            // Re-read the list under the lock instead of writing back the snapshot, so entries
            // queued while revoke() ran are kept; only this exact (code, device) pair is removed.
            synchronized(revokeLock) {
                val cur = JSONArray(prefs(ctx).getString("pending_revocations", "[]"))
                val keep = JSONArray()
                for (j in 0 until cur.length()) {
                    val e = cur.getJSONObject(j)
                    if (e.optString("code") != code || e.optString("device") != device) keep.put(e)
                }
                prefs(ctx).edit().putString("pending_revocations", keep.toString()).commit()
            }
        }
    }

    internal fun hasPendingRevocation(ctx: Context, code: String): Boolean = synchronized(revokeLock) {
        val r = JSONArray(prefs(ctx).getString("pending_revocations", "[]"))
        for (i in 0 until r.length()) {
            if (r.getJSONObject(i).optString("code") == code) return true
        }
        false
    }

    // The pending revocations as JSON, without the given (code, device) entry.
    private fun pendingExcept(ctx: Context, code: String, device: String): String {
        val current = JSONArray(prefs(ctx).getString("pending_revocations", "[]"))
        val kept = JSONArray()
        for (i in 0 until current.length()) {
            val e = current.getJSONObject(i)
            if (e.optString("code") != code || e.optString("device") != device) kept.put(e)
        }
        return kept.toString()
    }

    // Trial end date of an account still waiting for its profile, or null when none is waiting.
    fun unconfiguredTrialDate(ctx: Context): String? = prefs(ctx).getString(KEY_AWAITING_TRIAL_PROFILE, null)

    fun awaitingTrialProfile(ctx: Context): Boolean = unconfiguredTrialDate(ctx) != null

    // Store a trial code that has no profile yet. A blank trialEnd keeps the already
    // recorded date when the code is the same invite.
    fun keepTrialAccount(ctx: Context, code: String, trialEnd: String) {
        // Throws IllegalStateException when a profile or device already exists, or the code is
        // blank.
        check(!hasProfile(ctx) && deviceId(ctx).isNullOrBlank() && code.isNotBlank())
        // For a different invite with a blank trialEnd, "" is stored. awaitingTrialProfile is
        // still true because only null means none.
        val end = trialEnd.ifBlank { if (invite(ctx) == code) unconfiguredTrialDate(ctx).orEmpty() else "" }
        prefs(ctx).edit().putString(KEY_INVITE, code).putString(KEY_AWAITING_TRIAL_PROFILE, end).apply()
    }

    // Date recorded for an ended trial, or null.
    fun endedTrial(ctx: Context): String? = prefs(ctx).getString(KEY_ENDED_TRIAL, null)

    fun recordEndedTrial(ctx: Context, date: String) {
        // A write is skipped when the date is unchanged.
        if (endedTrial(ctx) != date) prefs(ctx).edit().putString(KEY_ENDED_TRIAL, date).apply()
    }

    fun clearEndedTrial(ctx: Context) {
        if (endedTrial(ctx) != null) prefs(ctx).edit().remove(KEY_ENDED_TRIAL).apply()
    }

    // Marks the profiles of this (invite, device) pair as needing a refresh.
    internal fun markProfileRefreshPending(ctx: Context, code: String, device: String?) {
        prefs(ctx).edit().putString(KEY_REFRESH_PENDING, JSONObject()
            .put("code", code).put("device", device.orEmpty()).toString()).commit()
    }

    // True only when the pending mark belongs to the current invite and device.
    internal fun needsProfileRefresh(ctx: Context): Boolean {
        // Malformed stored JSON also yields false.
        val raw = prefs(ctx).getString(KEY_REFRESH_PENDING, null) ?: return false
        return runCatching {
            val value = JSONObject(raw)
            // A null device id compares equal to the empty string written by
            // markProfileRefreshPending.
            value.getString("code") == invite(ctx) && value.getString("device") == deviceId(ctx).orEmpty()
        }.getOrDefault(false)
    }

    private fun prefs(ctx: Context) = SecretPreferences.get(ctx)

    private fun encode(profiles: List<Profile>): String {
        val arr = JSONArray()
        for (p in profiles) {
            arr.put(JSONObject()
                .put("kind", p.kind).put("name", p.name).put("raw", p.rawConfig)
                .put("loc", p.locationId).put("country", p.country).put("city", p.city))
        }
        return arr.toString()
    }

    // Stores a new account: clears the trial markers and resets the selection.
    fun save(
        ctx: Context,
        profiles: List<Profile>,
        invite: String,
        deviceId: String,
        supersedeRevocation: Boolean = false
    ) = synchronized(revokeLock) {
        val editor = prefs(ctx).edit()
            .remove(KEY_ENDED_TRIAL)
            .remove(KEY_AWAITING_TRIAL_PROFILE)
            .putString(KEY_PROFILES, encode(profiles.filter { !QuickNodes.isQuick(it) }))
            .putString(KEY_INVITE, invite)
            .putString(KEY_DEVICE, deviceId)
            .putInt(KEY_ACTIVE, -1)
        // Runs under revokeLock so the filtered list cannot race with queueRevocation. A blank
        // deviceId never removes an entry.
        if (supersedeRevocation && deviceId.isNotBlank()) {
            editor.putString("pending_revocations", pendingExcept(ctx, invite, deviceId))
        }
        // The refresh mark is cleared only when superseding, even if deviceId is blank.
        if (supersedeRevocation) editor.remove(KEY_REFRESH_PENDING)
        editor.apply()
    }

    // Replaces the profiles of the current invite and keeps the selected route where possible.
    fun refresh(
        ctx: Context,
        profiles: List<Profile>,
        deviceId: String,
        supersedeRevocation: Boolean = false
    ) = synchronized(revokeLock) {
        val active = activeProfile(ctx)
        val visible = profiles.filter { !QuickNodes.isQuick(it) }
        // Match by location and protocol, then by name and protocol, then the first
        // profile of the same protocol, else the first profile.
        val newActive = if (active == null || visible.isEmpty()) -1 else {
            visible.indexOfFirst {
                active.locationId.isNotBlank() && it.locationId == active.locationId && it.kind == active.kind
            }.takeIf { it >= 0 }
                ?: visible.indexOfFirst { it.name == active.name && it.kind == active.kind }.takeIf { it >= 0 }
                ?: (if (QuickNodes.isQuick(active)) -1
                    else visible.indexOfFirst { it.kind == active.kind && !QuickNodes.isQuick(it) }).takeIf { it >= 0 }
                ?: 0
        }
        val editor = prefs(ctx).edit()
            .putString(KEY_PROFILES, encode(profiles.filter { !QuickNodes.isQuick(it) }))
            .putString(KEY_DEVICE, deviceId)
            .putInt(KEY_ACTIVE, newActive)
        val code = invite(ctx)
        // Without a stored invite, no pending revocation is touched.
        if (supersedeRevocation && !code.isNullOrBlank() && deviceId.isNotBlank()) {
            editor.putString("pending_revocations", pendingExcept(ctx, code, deviceId))
        }
        if (supersedeRevocation) editor.remove(KEY_REFRESH_PENDING)
        editor.apply()
    }

    fun deviceId(ctx: Context): String? = prefs(ctx).getString(KEY_DEVICE, null)

    fun accountProfiles(ctx: Context): List<Profile> = storedProfiles(ctx)

    private fun storedProfiles(ctx: Context): List<Profile> {
        val s = prefs(ctx).getString(KEY_PROFILES, null) ?: return emptyList()
        // Unparseable stored data yields an empty list, so hasProfile becomes false rather than
        // throwing.
        return (try {
            val arr = JSONArray(s)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Profile(o.optString("kind"), o.optString("name"), o.optString("raw"),
                    o.optString("loc"), o.optString("country"), o.optString("city"))
            }
        } catch (t: Throwable) {
            emptyList()
        }).filter { !QuickNodes.isQuick(it) }
    }

    // Stored account profiles, without quick nodes.
    fun profiles(ctx: Context): List<Profile> = storedProfiles(ctx)

    // -1 when there is no valid selection.
    fun activeIndex(ctx: Context): Int {
        val total = profiles(ctx).size
        if (total == 0) return -1
        // A missing key defaults to 0, so stored profiles without a saved selection select the
        // first one.
        val i = prefs(ctx).getInt(KEY_ACTIVE, 0)
        // An index outside the current list, including the -1 stored by save, gives no selection.
        return if (i in 0 until total) i else -1
    }

    fun setActive(ctx: Context, index: Int) {
        prefs(ctx).edit().putInt(KEY_ACTIVE, index).apply()
    }

    fun activeProfile(ctx: Context): Profile? = profiles(ctx).getOrNull(activeIndex(ctx))

    fun buildActiveConfig(ctx: Context): String {
        // The message is shown to the user when no profile is selected.
        val p = activeProfile(ctx) ?: error("Нет активного профиля. Войдите по почте.")
        return SingBoxConfig.fromProfile(p.kind, p.rawConfig, Settings.options(ctx))
    }

    /**
     * Any failure, including no active profile, becomes null.
     */
    fun activeConfig(ctx: Context): String? = runCatching { buildActiveConfig(ctx) }.getOrNull()

    fun invite(ctx: Context): String? = prefs(ctx).getString(KEY_INVITE, null)

    // The email is stored normalized, bound to the invite it was verified for.
    fun storeVerifiedEmail(ctx: Context, invite: String, email: String) {
        prefs(ctx).edit()
            .putString(KEY_EMAIL, email.trim().lowercase())
            .putString(KEY_EMAIL_INVITE, invite).apply()
    }

    fun boundEmail(ctx: Context, invite: String): String? {
        val p = prefs(ctx)
        // The email is returned only for the invite it was verified for, so a changed invite hides
        // it.
        return if (p.getString(KEY_EMAIL_INVITE, null) == invite) p.getString(KEY_EMAIL, null) else null
    }

    // Location ids already tried.
    fun triedLocations(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_TRIED_LOCS, emptySet()) ?: emptySet()

    fun rememberTriedLocations(ctx: Context, ids: Set<String>) {
        // Replaces the whole set rather than adding to it.
        prefs(ctx).edit().putStringSet(KEY_TRIED_LOCS, ids).apply()
    }

    fun hasProfile(ctx: Context) = profiles(ctx).isNotEmpty()

    // Removes all account state in one edit.
    fun clear(ctx: Context) {
        // Leaves installation_id and pending_revocations in place, so queued revocations survive a
        // reset.
        prefs(ctx).edit().remove(KEY_PROFILES).remove(KEY_ACTIVE).remove(KEY_INVITE)
            .remove(KEY_DEVICE).remove(KEY_EMAIL).remove(KEY_EMAIL_INVITE)
            .remove(KEY_TRIED_LOCS).remove(KEY_REFRESH_PENDING).remove(KEY_ENDED_TRIAL)
            .remove(KEY_AWAITING_TRIAL_PROFILE).apply()
    }
}
