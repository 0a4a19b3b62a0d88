/*
 * Draws a dark backdrop that plays a looping video under a translucent dark layer. One MediaPlayer
 * is kept across recompositions and passed to the texture view, which drives its playback.
 */
package com.fenvebex.vpn

import android.animation.ValueAnimator
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WelcomeBackground(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val player = remember { MediaPlayer() }
    // Keyed on the player, so release runs once, when the composable leaves the composition; the
    // texture view itself only resets or pauses it.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }
    Box(
        modifier = modifier.background(Color(0xFF09090B)),
        contentAlignment = Alignment.TopStart,
    ) {
        // When system animations are turned off, no video view is created and only the solid
        // colours are drawn.
        if (ValueAnimator.areAnimatorsEnabled()) {
            AndroidView(
                factory = { WelcomeBackgroundTextureView(context, player) },
                modifier = Modifier.fillMaxSize(),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x6609090B)),
        )
    }
}
