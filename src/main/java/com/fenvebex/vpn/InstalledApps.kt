/*
 * Builds a sorted list of installed apps that have the INTERNET permission granted, leaving out
 * this app. Each app gets its display label and a system flag. Every PackageManager call is
 * wrapped, so a failure gives an empty list, a skipped app or the package name instead of an
 * exception.
 */
package com.fenvebex.vpn

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/** Enumerates installed, internet-capable apps (excluding this one). */
object InstalledApps {

    data class Entry(val pkg: String, val label: String, val system: Boolean)

    fun list(ctx: Context): List<Entry> {
        val pm = ctx.packageManager
        val out = ArrayList<Entry>(256)
        val apps = runCatching { pm.getInstalledApplications(PackageManager.GET_META_DATA) }
            .getOrDefault(emptyList())
        for (a in apps) {
            if (a.packageName == ctx.packageName) continue
            // Internet-capable only.
            val hasInet = runCatching {
                pm.checkPermission(Manifest.permission.INTERNET, a.packageName) ==
                    PackageManager.PERMISSION_GRANTED
            }.getOrDefault(false)
            if (!hasInet) continue
            val isSystem = (a.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            // An app whose label cannot be loaded is listed under its package name.
            val label = runCatching { pm.getApplicationLabel(a).toString() }.getOrDefault(a.packageName)
            out.add(Entry(a.packageName, label, isSystem))
        }
        /**
         * Sorting on the Boolean puts false before true, so system apps come last; lowercasing
         * makes the name order ignore case.
         */
        return out.sortedWith(compareBy({ it.system }, { it.label.lowercase() })) // user apps first, then A-Z
    }
}
