/*
 * Detects a television device from the UI mode and two package-manager features, passing them to a
 * pure overload; a missing UiModeManager counts as an undefined mode.
 */
package com.fenvebex.vpn

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

internal object TvPlatform {
    fun isTelevision(context: Context): Boolean = isTelevision(
        mode = context.getSystemService(UiModeManager::class.java)?.currentModeType ?: Configuration.UI_MODE_TYPE_UNDEFINED,
        leanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
        television = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION),
    )

    /**
     * Any single signal suffices, so a leanback device reporting a normal UI mode still returns
     * true.
     */
    internal fun isTelevision(mode: Int, leanback: Boolean, television: Boolean): Boolean =
        mode == Configuration.UI_MODE_TYPE_TELEVISION || leanback || television
}
