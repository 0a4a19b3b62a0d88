/*
 * Plays a bundled, muted, looping video on a TextureView, scaled to cover the whole view with the
 * overflow cropped. The surface callbacks drive the shared player: a new surface resets and
 * prepares it, a size change redoes the crop, and destroying the surface resets it. Changes in
 * window visibility start or pause it.
 */
package com.fenvebex.vpn

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import kotlin.math.max

class WelcomeBackgroundTextureView(
    private val hostContext: Context,
    private val player: MediaPlayer,
) : TextureView(hostContext),
    TextureView.SurfaceTextureListener {
    init {
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        // Puts the player back in its idle state, so the data source can be set again when a new
        // surface arrives after an earlier one was destroyed.
        player.reset()
        val videoSurface = Surface(surface)
        player.setSurface(videoSurface)
        videoSurface.release()
        player.setDataSource(
            hostContext,
            Uri.parse("android.resource://" + hostContext.packageName + "/" + R.raw.welcome_background),
        )
        player.isLooping = true
        player.setVolume(0f, 0f)
        // The crop uses the width and height captured when the surface appeared; later size
        // changes are handled in onSurfaceTextureSizeChanged.
        player.setOnPreparedListener { mp ->
            crop(width, height, mp.videoWidth, mp.videoHeight)
            mp.start()
        }
        player.setOnErrorListener { _, _, _ -> true }
        player.prepareAsync()
    }

    // Scales the video to cover the whole view, centred, keeping its aspect ratio.
    private fun crop(
        viewWidth: Int,
        viewHeight: Int,
        videoWidth: Int,
        videoHeight: Int,
    ) {
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) return
        // The view stretches the video to its own size by default, and the matrix corrects for
        // that stretch. For example, a 1080x1920 view with a 1920x1080 video gives scale =
        // max(0.5625, 1.78) = 1.78. That makes x about 3.16 and y 1.0, so the sides are cropped.
        val scale = max(viewWidth.toFloat() / videoWidth, viewHeight.toFloat() / videoHeight)
        val matrix = Matrix()
        matrix.setScale(
            videoWidth * scale / viewWidth,
            videoHeight * scale / viewHeight,
            viewWidth / 2f,
            viewHeight / 2f,
        )
        setTransform(matrix)
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        // MediaPlayer calls made in a state the player does not allow throw, and runCatching
        // discards those exceptions.
        runCatching {
            crop(width, height, player.videoWidth, player.videoHeight)
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        runCatching { player.reset() }
        // Returning true lets the view release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        runCatching {
            if (visibility == VISIBLE) player.start() else player.pause()
        }
    }
}
