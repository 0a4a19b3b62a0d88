/*
 * Decodes raw image bytes into a downsampled Bitmap.
 */
package com.fenvebex.vpn

import android.graphics.Bitmap
import android.graphics.BitmapFactory

private suspend fun decodeSampledBitmap(bytes: ByteArray): Bitmap? {
        // With a sample size of 8, an 800x800 image decodes to 100x100.
        val options = BitmapFactory.Options().apply { inSampleSize = 8 }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
