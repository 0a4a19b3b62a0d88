/*
 * Suspending wrapper that returns the entries from InstalledApps.list.
 */
package com.fenvebex.vpn

import android.content.Context

internal suspend fun loadInstalledApps(ctx: Context): List<InstalledApps.Entry> =
    InstalledApps.list(ctx)
