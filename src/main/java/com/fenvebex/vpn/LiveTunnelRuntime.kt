package com.fenvebex.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService

/**
 * Consent, start and stop all go through FenvebexVpnService; running reads its flag directly.
 */
object LiveTunnelRuntime : TunnelRuntime {
    override val running: Boolean get() = FenvebexVpnService.running

    /**
     * Null means consent is already granted; otherwise the returned intent must be launched first.
     */
    override fun consent(context: Context): Intent? = VpnService.prepare(context)

    override fun start(context: Context) {
        context.startForegroundService(Intent(context, FenvebexVpnService::class.java))
    }

    override fun stop(context: Context) {
        // Stop is sent as an action to the running service instead of stopping it directly.
        context.startService(Intent(context, FenvebexVpnService::class.java).setAction("com.fenvebex.vpn.STOP"))
    }
}
