/*
 * Draws a 32 dp status mark: a shield outline, an "A" of three strokes, a ring of dots and a short
 * seal line under the shield, with colors and dot behavior chosen by the state. A launched effect
 * advances a remembered phase once per frame, but only while the state is WORKING and reduced
 * motion is off; otherwise it resets the phase to zero. The canvas reads that phase on each draw
 * and passes it to drawASignature, which rotates the ring and moves a brightness wave around it.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun AThinkingOrb(
    state: AThinkingState,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // Kept in remembered state so each phase change redraws the canvas and the value survives
    // recomposition.
    val phase = remember { mutableFloatStateOf(0f) }
    val reducedMotion = reducedMotion()
    // Keyed on both inputs, so a change to either cancels the running loop and starts a fresh one.
    LaunchedEffect(state, reducedMotion) {
        if (state != AThinkingState.WORKING || reducedMotion) {
            phase.floatValue = 0f
            return@LaunchedEffect
        }
        // Zero marks "no frame seen yet": the first frame only records its time, so no delta is
        // measured from zero.
        var previous = 0L
        // Cap frame delta so a long gap between frames never creates one large orbital jump.
        while (isActive) withFrameNanos { now ->
            if (previous != 0L) {
                // A 16.7 ms frame gives dt ≈ 0.0167 and a phase step of about 0.028 rad. A 2 s
                // stall is clamped to 0.1, which gives a step of 0.17.
                val dt = ((now - previous) / 1_000_000_000f).coerceIn(0f, 0.1f)
                // Wrapping at 50 turns keeps the float small so precision does not drift over long
                // sessions; there the ring (0.34 × 50 = 17 turns) and the brightness wave are both
                // whole, so the wrap does not jump. Phase advances about 1.7 rad per second.
                phase.floatValue = (phase.floatValue + dt * 1.7f) % (100f * PI.toFloat())
            }
            previous = now
        }
    }
    val ink = appText
    // ERROR uses the error color, CONNECTED and SUCCESS use the success color, and REST and
    // WORKING use the muted color.
    val accent = when (state) {
        AThinkingState.ERROR -> appError
        AThinkingState.SUCCESS, AThinkingState.CONNECTED -> appSuccess
        else -> appMuted
    }
    // Without a description, no semantics are added.
    val accessibility = if (description != null) {
        Modifier.semantics { contentDescription = description }
    } else {
        Modifier
    }
    Canvas(modifier.size(32.dp).then(accessibility)) {
        drawASignature(state, ink, accent, phase.floatValue, reducedMotion)
    }
}

fun DrawScope.drawASignature(
    state: AThinkingState,
    ink: Color,
    accent: Color,
    phase: Float,
    reduced: Boolean,
) {
    // One grid unit is a hundredth of the shorter side, so the mark stays square; a 64 px canvas
    // gives a unit of 0.64 px.
    val unit = min(size.width, size.height) / 100f
    // The mark is laid out on a 100x100 grid centred in the canvas.
    val origin = center - Offset(50f * unit, 50f * unit)
    // Color.copy replaces alpha rather than multiplying it, so in ERROR only the middle gradient
    // stop differs.
    val basePrimary = if (state == AThinkingState.ERROR) ink.copy(alpha = 0.82f) else ink
    val brush = Brush.linearGradient(
        colors = listOf(basePrimary.copy(alpha = 0.62f), basePrimary, basePrimary.copy(alpha = 0.8f)),
        start = point(origin, unit, 35f, 29f),
        end = point(origin, unit, 65f, 70f),
    )
    // The top edge curves up to y 22.6 between shoulders at 28.4. The sides run straight down to
    // 48.6, then two curves meet at the point (50, 78.8).
    val shield = Path().apply {
        moveTo(point(origin, unit, 26.3f, 28.4f).x, point(origin, unit, 26.3f, 28.4f).y)
        quadraticTo(point(origin, unit, 50f, 22.6f).x, point(origin, unit, 50f, 22.6f).y,
            point(origin, unit, 73.7f, 28.4f).x, point(origin, unit, 73.7f, 28.4f).y)
        lineTo(point(origin, unit, 73.7f, 48.6f).x, point(origin, unit, 73.7f, 48.6f).y)
        quadraticTo(point(origin, unit, 73.7f, 68.8f).x, point(origin, unit, 73.7f, 68.8f).y,
            point(origin, unit, 50f, 78.8f).x, point(origin, unit, 50f, 78.8f).y)
        quadraticTo(point(origin, unit, 26.3f, 68.8f).x, point(origin, unit, 26.3f, 68.8f).y,
            point(origin, unit, 26.3f, 48.6f).x, point(origin, unit, 26.3f, 48.6f).y)
        close()
    }
    drawPath(shield, brush, style = Stroke(width = unit * 1.6f))
    val strokeWidth = unit * 4.8f
    // The two legs start at the apex (50, 35), and the crossbar sits at y 56.
    drawLine(brush, point(origin, unit, 50f, 35f), point(origin, unit, 38f, 64f), strokeWidth, StrokeCap.Round)
    drawLine(brush, point(origin, unit, 50f, 35f), point(origin, unit, 62f, 64f), strokeWidth, StrokeCap.Round)
    drawLine(brush, point(origin, unit, 42f, 56f), point(origin, unit, 58f, 56f), strokeWidth, StrokeCap.Round)
    val count = if (state == AThinkingState.WORKING) 18 else 10
    repeat(count) { index ->
        val baseAngle = (2f * PI.toFloat() * index) / count
        // The ring turns at 0.34 × 1.7 ≈ 0.58 rad/s, which is about one turn every 11 seconds.
        val angle = baseAngle + if (state == AThinkingState.WORKING && !reduced) phase * 0.34f else 0f
        // The ring is centred on the canvas centre, which is also the grid centre, so it surrounds
        // the shield.
        val radius = 40f * unit
        val cosine = cos(angle.toDouble()).toFloat()
        val sine = sin(angle.toDouble()).toFloat()
        val dotCenter = center + Offset(cosine * radius, sine * radius)
        // Canvas y points down, so dots range from 1.1 units at the top (sine −1) to 1.7 units at
        // the bottom.
        val dotRadius = (1.1f + ((sine + 1f) * 0.3f)) * unit
        val workingLight = if (state == AThinkingState.WORKING && !reduced) {
            // This ranges from 0.44 to 1.0, and as the phase grows the peaks move around the ring.
            0.72f + 0.28f * sin(angle * 2f - phase)
        } else {
            1f
        }
        val alpha = when (state) {
            AThinkingState.REST -> 0.18f
            // The base alpha is 0.26 at the top and 0.72 at the bottom; a bottom dot at full light
            // draws at 0.72.
            AThinkingState.WORKING -> (0.26f + ((sine + 1f) * 0.23f)) * workingLight
            AThinkingState.CONNECTED, AThinkingState.SUCCESS -> 0.3f + ((sine + 1f) * 0.19f)
            // Even-indexed dots are bright and odd ones dim, which gives an alternating pattern.
            AThinkingState.ERROR -> if (index % 2 == 0) 0.68f else 0.16f
        }
        drawCircle(accent.copy(alpha = alpha), dotRadius, dotCenter)
    }
    val seal = when (state) {
        AThinkingState.ERROR, AThinkingState.SUCCESS, AThinkingState.CONNECTED -> accent
        else -> ink.copy(alpha = 0.16f)
    }
    // The seal is 8 units wide and sits just below the shield's tip at 78.8.
    drawLine(seal, point(origin, unit, 46f, 81f), point(origin, unit, 54f, 81f), unit * 2f, StrokeCap.Round)
}

/**
 * This maps grid coordinates to pixels relative to the grid's top-left origin.
 */
private fun point(origin: Offset, unit: Float, x: Float, y: Float) =
    origin + Offset(x * unit, y * unit)
