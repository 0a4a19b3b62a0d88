package com.fenvebex.vpn

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Copies the bundled geo-IP asset out of the APK into app-internal storage and returns
 * its filesystem path, or null if it can't be staged.
 */
internal object GeoipAsset {
    const val ASSET = "geoip-ru.srs"

    fun ensure(ctx: Context): String? {
        val app = ctx.applicationContext
        val dst = File(app.filesDir, ASSET)
        val assets = app.assets
        val bundled = runCatching { assets.openFd(ASSET).use { it.length } }.getOrElse {
            runCatching { assets.open(ASSET).use { s -> s.readBytes().size.toLong() } }.getOrElse { return null }
        }
        if (dst.isFile && dst.length() == bundled && bundled > 0) return dst.absolutePath
        return runCatching {
            val tmp = File(dst.parentFile, "$ASSET.tmp")
            assets.open(ASSET).use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (!tmp.renameTo(dst)) {
                tmp.copyTo(dst, overwrite = true); tmp.delete()
            }
            if (dst.length() > 0) dst.absolutePath else null
        }.getOrElse {
            Log.w("Aegis", ""); null
        }
    }

    const val TAG = ""
}
