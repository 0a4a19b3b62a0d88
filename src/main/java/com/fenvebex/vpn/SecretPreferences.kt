package com.fenvebex.vpn

import android.content.Context
import android.content.SharedPreferences

/**
 * The account's private storage: invite, device, profiles, queued revocations and receipts.
 * It is the app's own private preferences file; opening it may throw, and MainActivity treats
 * that as "the protected storage could not be opened". Callers write `get(ctx)` or `[ctx]`.
 */
internal object SecretPreferences {
    private const val FILE = "aegis-secret-prefs-v1"

    /**
     * Goes through applicationContext, so the returned preferences never hold on to an activity;
     * every call opens the same file.
     */
    operator fun get(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
