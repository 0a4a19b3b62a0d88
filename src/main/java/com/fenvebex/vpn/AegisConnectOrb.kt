/*
 * Renders a tappable round control for a connection state. The state string is compared with three
 * fixed values, and any other value is treated as disconnected. A spring-animated presence value
 * from 0 to 1 and three rotating phases, advanced by a frame loop, feed two Canvas layers: an
 * outer ring with arcs and orbiting dots, and an inner face whose glyph comes from drawOrbGlyph.
 * The drawOrbArc and drawOrbPoint helpers place arcs and dots relative to the canvas centre. With
 * reduced motion, presence jumps straight to its target and every phase is held at zero.
 */
package com.fenvebex.vpn

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.isActive

@Composable
internal fun AegisConnectOrb(state: String, onTap: () -> Unit) {
    // The comparisons are exact and at most one flag can be true; an unknown string falls through
    // to the disconnected text and colours.
    val connected = state == "connected"
    val busy = state == "connecting"
    val error = state == "error"
    val label = if (connected) "Подключено" else if (busy) "Подключаемся…" else if (error) "Нет подключения" else "Не подключено"
    val action = if (connected) "Отключиться" else if (busy) "Подключение…" else if (error) "Попробовать снова" else "Подключиться"
    val reduceMotion = reducedMotion()
    val accent = if (error) Color(0xFFD6A6A9) else if (appIsLight) Color(0xFFC5D5E4) else Color(0xFFB8CBDC)
    val faceTop = if (appIsLight) Color(0xFF384454) else Color(0xFF282E39)
    val faceBottom = if (appIsLight) Color(0xFF202A38) else Color(0xFF171B22)
    val ink = Color(0xFFEDF2F7)
    val muted = appMuted
    val panel = appPanel
    val raised = appRaised

    // Presence is 1 when connected, 0.5 when connecting and 0 otherwise, and it scales both ring
    // alphas and the arc start angle.
    val targetPresence = if (connected) 1f else if (busy) 0.5f else 0f
    // Under reduced motion the target is used directly, so state changes snap. Otherwise a damping
    // ratio of 1 springs toward the target without overshoot.
    val presence = if (reduceMotion) targetPresence else {
        val animatedPresence by animateFloatAsState(
            targetValue = targetPresence,
            animationSpec = spring(dampingRatio = 1f, stiffness = 420f),
            label = "connection-presence",
        )
        animatedPresence
    }
    // The phases are angles in degrees kept within 0 to 360 by the modulo below, and remember
    // keeps them across recompositions.
    var slowPhase by remember { mutableFloatStateOf(0f) }
    var fastPhase by remember { mutableFloatStateOf(0f) }
    var loaderPhase by remember { mutableFloatStateOf(0f) }

    // The effect restarts, cancelling the running loop, whenever connected, busy or reduceMotion
    // changes. Under reduced motion it zeroes the phases and stops.
    LaunchedEffect(connected, busy, reduceMotion) {
        if (reduceMotion) {
            slowPhase = 0f
            fastPhase = 0f
            loaderPhase = 0f
            return@LaunchedEffect
        }
        // Idle and error states run no loop, so slowPhase keeps its last value and the dots freeze
        // where they were.
        if (!connected && !busy) return@LaunchedEffect
        // Zero marks the first frame, which only records its timestamp, so the first delta is not
        // measured from zero.
        var previous = 0L
        while (isActive) {
            // Advance the phases by the elapsed frame time, capped at 100 ms per frame.
            withFrameNanos { now ->
                if (previous != 0L) {
                    val dt = ((now - previous) / 1_000_000_000f).coerceIn(0f, 0.1f)
                    // The turn value is seconds per full revolution. For example, when connected,
                    // a 0.016 s frame adds 0.016 * 360 / 28 ≈ 0.21 degrees.
                    val turn = if (busy) 8f else 28f
                    slowPhase = (slowPhase + dt * 360f / turn) % 360f
                    // Only the connecting state spins the arc and loader, at 2.2 s and 1.6 s per
                    // revolution.
                    if (busy) {
                        fastPhase = (fastPhase + dt * 360f / 2.2f) % 360f
                        loaderPhase = (loaderPhase + dt * 360f / 1.6f) % 360f
                    }
                }
                previous = now
            }
        }
    }

    // The brush is rebuilt only when one of its three colours changes; its first stop is faceTop
    // blended 8% toward accent.
    val faceBrush = remember(faceTop, faceBottom, accent) {
        Brush.linearGradient(listOf(lerp(faceTop, accent, 0.08f), faceTop, faceBottom))
    }

    Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(216.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.matchParentSize()) {
                // The outer ring is laid out on a 240-unit grid. In the 216 dp box, the 113-unit
                // ring sits about 101.7 dp from the centre.
                val s = size.minDimension / 240f
                // Glow alpha runs from 0.012 at presence 0 up to 0.10 at presence 1.
                drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = (0.88f * presence + 0.12f) * 0.10f), Color.Transparent), center = center, radius = 118.dp.toPx()), radius = 118.dp.toPx(), center = center)
                drawCircle(Brush.linearGradient(listOf(raised.copy(alpha = 0.58f), panel.copy(alpha = 0.22f))), radius = 89.dp.toPx(), center = center)
                drawCircle(muted.copy(alpha = 0.17f), radius = 89.dp.toPx(), center = center, style = Stroke(1.dp.toPx()))
                drawCircle(muted.copy(alpha = 0.22f), radius = 113f * s, center = center, style = Stroke(0.7f * s))
                drawCircle(muted.copy(alpha = 0.40f), radius = 105f * s, center = center, style = Stroke(1.25f * s, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(s, 9f * s), 0f)))
                drawCircle(muted.copy(alpha = 0.16f), radius = 94f * s, center = center, style = Stroke(0.8f * s))
                // The start angle is −54° when idle, 36° when connected and −9° plus fastPhase
                // while connecting. The 294 * 0.10 sweep is 29.4°.
                val orbStart = -54f + 90f * presence + if (busy && !reduceMotion) fastPhase else 0f
                drawOrbArc(accent.copy(alpha = 0.60f * presence + 0.14f), 113f * s, orbStart, 294f * 0.10f, 1.6f * s)
                // The inner arc trails the outer one by 140° on the 94-unit ring.
                drawOrbArc(accent.copy(alpha = 0.35f * presence + 0.08f), 94f * s, orbStart + 140f, 20.7f, s)
                // The three dots sit 102 dp from the centre, at slowPhase −55°, +82° and +177°,
                // each fainter than the one before.
                val phase = if (reduceMotion) 0f else slowPhase
                val packetAlpha = 0.82f * presence + 0.18f
                drawOrbPoint(accent.copy(alpha = packetAlpha), 102.dp.toPx(), phase - 55f, 2.dp.toPx())
                drawOrbPoint(accent.copy(alpha = packetAlpha * 0.55f), 102.dp.toPx(), phase + 82f, 1.5f.dp.toPx())
                drawOrbPoint(accent.copy(alpha = packetAlpha * 0.30f), 102.dp.toPx(), phase + 177f, 1.dp.toPx())
            }
            // Taps are disabled while connecting. Accessibility reads the action text as the
            // description and the label as the state.
            Box(
                Modifier.size(136.dp)
                    .shadow(12.dp, CircleShape, clip = false)
                    .clip(CircleShape)
                    .background(faceBrush)
                    .aegisTap(onTap = onTap, enabled = !busy)
                    .semantics { contentDescription = action; stateDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.matchParentSize()) {
                    // The inner face uses its own 160-unit grid, so 80 units is the centre of the
                    // 136 dp face.
                    val s = size.minDimension / 160f
                    drawCircle(lerp(faceBottom, accent, 0.22f), radius = size.minDimension / 2f - 0.5.dp.toPx(), style = Stroke(1.dp.toPx()))
                    drawCircle(ink.copy(alpha = 0.045f), radius = size.minDimension / 2f - 6.dp.toPx(), style = Stroke(1.dp.toPx()))
                    drawCircle(ink.copy(alpha = 0.065f), radius = 54f * s, center = center, style = Stroke(1f * s, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2f * s, 10f * s), 0f)))
                    // Four 4-unit tick marks sit at the top, right, bottom and left, running from
                    // 13 to 17 units in from each edge.
                    drawLine(ink.copy(alpha = 0.12f), Offset(80f * s, 13f * s), Offset(80f * s, 17f * s), s)
                    drawLine(ink.copy(alpha = 0.12f), Offset(147f * s, 80f * s), Offset(143f * s, 80f * s), s)
                    drawLine(ink.copy(alpha = 0.12f), Offset(80f * s, 147f * s), Offset(80f * s, 143f * s), s)
                    drawLine(ink.copy(alpha = 0.12f), Offset(13f * s, 80f * s), Offset(17f * s, 80f * s), s)
                    // Under reduced motion the loader is drawn at angle zero, so the spinner stays
                    // still.
                    drawOrbGlyph(connected, busy, error, ink, accent, if (reduceMotion) 0f else loaderPhase)
                    // A 12 dp bar sits 18 dp above the bottom of the face and turns green only
                    // when connected.
                    val indicator = if (connected) Color(0xFFA4C9B3) else ink.copy(alpha = 0.28f)
                    drawLine(indicator, Offset(center.x - 6.dp.toPx(), size.height - 18.dp.toPx()), Offset(center.x + 6.dp.toPx(), size.height - 18.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
                }
            }
        }
        // The polite live region lets accessibility services announce the label when it changes,
        // without interrupting.
        Text(
            label,
            color = appText,
            fontSize = 21.sp,
            fontWeight = FontWeight(550),
            letterSpacing = (-0.5).sp,
            lineHeight = 27.sp,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

/**
 * The bounding square is centred on the canvas, so the arc lies on a circle of the given radius.
 * Angles are measured clockwise from the 3 o'clock position, and round caps extend half a stroke
 * width past each end.
 */
private fun DrawScope.drawOrbArc(color: Color, radius: Float, start: Float, sweep: Float, width: Float) {
    drawArc(color, start, sweep, useCenter = false, topLeft = Offset(center.x - radius, center.y - radius), size = Size(radius * 2f, radius * 2f), style = Stroke(width, cap = StrokeCap.Round))
}
/**
 * Since y grows downward, 0° lies to the right of the centre and 90° lies directly below it, at
 * (cx, cy + radius).
 */
private fun DrawScope.drawOrbPoint(color: Color, radius: Float, degrees: Float, pointRadius: Float) {
    val radians = Math.toRadians(degrees.toDouble())
    drawCircle(color, pointRadius, Offset(center.x + cos(radians).toFloat() * radius, center.y + sin(radians).toFloat() * radius))
}
private fun DrawScope.drawOrbGlyph(connected: Boolean, busy: Boolean, error: Boolean, ink: Color, accent: Color, loaderPhase: Float) {
    // Glyphs are drawn on a 24-unit grid inside a 40 dp box for connected or error, or 36 dp
    // otherwise, shifted 3 dp above the centre. In the 40 dp box one unit is about 1.67 dp.
    val box = (if (connected || error) 40 else 36).dp.toPx()
    val unit = box / 24f
    val origin = Offset(center.x - box / 2f, center.y - box / 2f - 3.dp.toPx())
    fun point(x: Float, y: Float) = Offset(origin.x + x * unit, origin.y + y * unit)
    val stroke = Stroke(1.45f * unit, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // The connecting state is checked first and returns early, so it takes precedence over the
    // connected and error flags.
    if (busy) {
        val loaderCenter = point(12f, 12f)
        val savedSize = drawContext.size
        // Rotating the canvas turns the 280° arc around the grid centre (12, 12). Restoring both
        // the canvas and the size in finally keeps the rotation from affecting later drawing on
        // this scope.
        drawContext.canvas.save()
        try {
            drawContext.transform.rotate(loaderPhase, loaderCenter)
            drawArc(ink.copy(alpha = 0.82f), -90f, 280f, false, topLeft = point(3f, 3f), size = Size(18f * unit, 18f * unit), style = stroke)
        } finally {
            drawContext.canvas.restore()
            drawContext.size = savedSize
        }
        return
    }
    // A closed shield outline runs from (12, 2) down to (12, 22), with a check mark drawn as a
    // separate open path.
    if (connected) {
        val path = Path().apply {
            val left = point(12f, 2f)
            moveTo(left.x, left.y); cubicTo(point(9f, 4.5f).x, point(9f, 4.5f).y, point(7f, 5f).x, point(7f, 5f).y, point(4f, 5f).x, point(4f, 5f).y)
            lineTo(point(4f, 11f).x, point(4f, 11f).y); cubicTo(point(4f, 16f).x, point(4f, 16f).y, point(7.5f, 20f).x, point(7.5f, 20f).y, point(12f, 22f).x, point(12f, 22f).y)
            cubicTo(point(16.5f, 20f).x, point(16.5f, 20f).y, point(20f, 16f).x, point(20f, 16f).y, point(20f, 11f).x, point(20f, 11f).y)
            lineTo(point(20f, 5f).x, point(20f, 5f).y); cubicTo(point(17f, 5f).x, point(17f, 5f).y, point(15f, 4.5f).x, point(15f, 4.5f).y, point(12f, 2f).x, point(12f, 2f).y)
            close()
        }
        drawPath(path, ink, style = stroke)
        drawPath(Path().apply { val a = point(9f, 12f); moveTo(a.x, a.y); val b = point(11f, 14f); lineTo(b.x, b.y); val c = point(15f, 10f); lineTo(c.x, c.y) }, ink, style = stroke)
    } else if (error) {
        val path = Path().apply {
            val topLeft = point(10.3f, 3.7f); moveTo(topLeft.x, topLeft.y); cubicTo(point(11.1f, 2.3f).x, point(11.1f, 2.3f).y, point(12.9f, 2.3f).x, point(12.9f, 2.3f).y, point(13.7f, 3.7f).x, point(13.7f, 3.7f).y)
            lineTo(point(21.5f, 17.8f).x, point(21.5f, 17.8f).y); cubicTo(point(22.3f, 19.2f).x, point(22.3f, 19.2f).y, point(21.4f, 21f).x, point(21.4f, 21f).y, point(19.8f, 21f).x, point(19.8f, 21f).y)
            lineTo(point(4.2f, 21f).x, point(4.2f, 21f).y); cubicTo(point(2.6f, 21f).x, point(2.6f, 21f).y, point(1.7f, 19.2f).x, point(1.7f, 19.2f).y, point(2.5f, 17.8f).x, point(2.5f, 17.8f).y)
            close()
        }
        drawPath(path, accent.copy(alpha = 0.9f), style = stroke); drawLine(accent, point(12f, 9f), point(12f, 13f), 1.45f * unit, StrokeCap.Round); drawCircle(accent, 0.7f * unit, point(12f, 17f))
    } else {
        drawArc(ink.copy(alpha = 0.82f), -45f, 270f, false, topLeft = point(3f, 3f), size = Size(18f * unit, 18f * unit), style = stroke)
        drawLine(ink.copy(alpha = 0.82f), point(12f, 2f), point(12f, 12f), 1.45f * unit, StrokeCap.Round)
    }
}
