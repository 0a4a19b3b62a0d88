/*
 * Contract for a tunnel backend: optional consent intent, start, stop and a running flag.
 */
package com.fenvebex.vpn

import android.content.Context
import android.content.Intent

internal interface TunnelRuntime {
    fun consent(context: Context): Intent?
    fun start(context: Context)
    fun stop(context: Context)
    val running: Boolean
}
