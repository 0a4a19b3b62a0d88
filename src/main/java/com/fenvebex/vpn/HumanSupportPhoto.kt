/*
 * Turns user-picked photos into small JPEG or PNG byte arrays for support uploads and decodes
 * received photo bytes into bitmaps under fixed size caps. prepare reads a content URI through
 * readLimited, checks the header with bounds, subsamples, scales, applies the JPEG orientation tag
 * and recompresses. decode uses the same bounds check with tighter dimension limits. Any failed
 * step throws HumanSupportClient.Failure("photo").
 */
package com.fenvebex.vpn

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.max
import kotlin.math.roundToInt

object HumanSupportPhoto {
    const val MAX_BYTES = 2 * 1024 * 1024
    private const val MAX_INPUT = 24 * 1024 * 1024

    /**
     * Checks each chunk before writing it, so a stream longer than limit throws, even if only
     * slightly longer, while an empty stream returns an empty array.
     */
    fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            if (output.size() + count > limit) throw HumanSupportClient.Failure("photo")
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    private fun bounds(bytes: ByteArray): BitmapFactory.Options {
        // Reads only the header, without allocating pixels. Unreadable data leaves outMimeType
        // null and the sizes non-positive, which the check below rejects.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outMimeType !in setOf("image/jpeg", "image/png") ||
            options.outWidth <= 0 || options.outHeight <= 0
        ) {
            throw HumanSupportClient.Failure("photo")
        }
        return options
    }

    fun decode(bytes: ByteArray): Bitmap {
        val info = bounds(bytes)
        // 4096x3000 fails on the 12,000,000-pixel area cap even though both sides pass.
        if (info.outWidth > 4096 || info.outHeight > 4096 ||
            info.outWidth.toLong() * info.outHeight > 12_000_000L
        ) throw HumanSupportClient.Failure("photo")
        var sample = 1
        // Power-of-two subsampling until the longest side is at most 2048. For 4000x2500, sample 2
        // gives 2000.
        while (max(info.outWidth, info.outHeight) / sample > 2048) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw HumanSupportClient.Failure("photo")
    }

    fun prepare(resolver: ContentResolver, uri: Uri): ByteArray {
        // Only content URIs are opened, so file and other schemes are rejected before any read.
        if (uri.scheme != "content") throw HumanSupportClient.Failure("photo")
        val bytes =
            resolver.openInputStream(uri).use {
                if (it == null) throw HumanSupportClient.Failure("photo")
                readLimited(it, MAX_INPUT)
            }
        val info = bounds(bytes)
        // The area cap is checked before the full decode, so huge images never reach
        // BitmapFactory.
        if (info.outWidth.toLong() * info.outHeight > 64_000_000L)
            throw HumanSupportClient.Failure("photo")
        var sample = 1
        // 4000x3000 gets sample 2 (2000 ≤ 3072). Then resize is 2048/2000, capped to 1, so no
        // scaling happens.
        while (max(info.outWidth, info.outHeight) / sample > 3072) sample *= 2
        val source =
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: throw HumanSupportClient.Failure("photo")
        var reduced: Bitmap? = null
        var rotated: Bitmap? = null
        try {
            val resize = (2048f / max(source.width, source.height)).coerceAtMost(1f)
            reduced = Bitmap.createScaledBitmap(source, (source.width * resize).roundToInt().coerceAtLeast(1), (source.height * resize).roundToInt().coerceAtLeast(1), true)
            // PNG never carries the tag here, and a missing or unreadable tag counts as 1, meaning
            // no transform.
            val orientation =
                if (info.outMimeType != "image/jpeg") 1
                else try {
                    ByteArrayInputStream(bytes).use {
                        ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                    }
                } catch (e: Throwable) {
                    1
                }
            val matrix = Matrix()
            // These are the EXIF orientation codes. For example, 6 rotates 90° and 5 rotates then
            // mirrors.
            when (orientation) {
                2 -> matrix.setScale(-1f, 1f)
                3 -> matrix.setRotate(180f)
                4 -> matrix.setScale(1f, -1f)
                5 -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
                6 -> matrix.setRotate(90f)
                7 -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
                8 -> matrix.setRotate(-90f)
            }
            rotated = Bitmap.createBitmap(reduced, 0, 0, reduced.width, reduced.height, matrix, true)
            val output = ByteArrayOutputStream()
            val format = if (info.outMimeType == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            // PNG ignores the quality 88. If the result is over MAX_BYTES, it is re-encoded as
            // JPEG at 73, and the upload fails if that is still too large.
            if (!rotated.compress(format, 88, output)) throw HumanSupportClient.Failure("photo")
            if (output.size() > MAX_BYTES) {
                output.reset()
                if (!rotated.compress(Bitmap.CompressFormat.JPEG, 73, output) || output.size() > MAX_BYTES)
                    throw HumanSupportClient.Failure("photo")
            }
            return output.toByteArray()
        } finally {
            // A created bitmap can be the same object as its input, so these identity checks make
            // sure each distinct bitmap is recycled exactly once.
            if (rotated == reduced || rotated == source) rotated = null
            rotated?.recycle()
            if (reduced != source) reduced?.recycle()
            source.recycle()
        }
    }
}
