package com.fenvebex.vpn

import android.animation.ValueAnimator
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** True when the system's animations are switched off, as WelcomeBackground checks. */
@Composable
internal fun reducedMotion(): Boolean = !ValueAnimator.areAnimatorsEnabled()

/**
 * Tap target of the interior rows and chips. With [selected] it is a selectable item (announced as
 * such); [stripe] then marks the selected item with a bar along its start edge.
 */
@Composable
internal fun Modifier.aegisTap(
    onTap: () -> Unit,
    enabled: Boolean = true,
    selected: Boolean? = null,
    stripe: Boolean = false,
): Modifier {
    // Read here, during composition, because the draw lambda below runs in the draw phase.
    val mark = appText
    // selectable adds selected-state semantics, while clickable only makes the element tappable.
    val tap = if (selected == null) {
        clickable(enabled = enabled, onClick = onTap)
    } else {
        selectable(selected, enabled = enabled, onClick = onTap)
    }
    // The stripe needs both stripe and selected == true. A null or false selection gives the plain
    // tap.
    return if (stripe && selected == true) {
        tap.drawWithContent {
            drawContent()
            // Drawn after the content, so it sits on top: 3dp wide, full height, at the origin.
            drawRect(mark, size = Size(3.dp.toPx(), size.height))
        }
    } else {
        tap
    }
}

/** The interior's card: a panel with a thin border, content stacked in a column. */
@Composable
internal fun PremiumCard(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the fill takes the rounded shape. padding comes after border
    // so content sits inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(appPanel)
            .border(1.dp, appBorder.copy(alpha = 0.65f), RoundedCornerShape(20.dp))
            .padding(20.dp),
        content = content,
    )
}

/**
 * The interior's button. Plain it is the strong light-on-dark accent, [filled] gives the raised
 * tonal look, [secondary] an outlined one.
 */
@Composable
internal fun PremiumButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    filled: Boolean = false,
) {
    val shape = RoundedCornerShape(16.dp)
    val padding = PaddingValues(horizontal = 18.dp, vertical = 12.dp)
    val label: @Composable () -> Unit = {
        Text(text, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
    }
    // secondary wins over filled when both are set.
    if (secondary) {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = appText, disabledContentColor = appMuted),
            border = BorderStroke(1.dp, appBorder),
            contentPadding = padding,
        ) { label() }
    } else {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            enabled = enabled,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (filled) appRaised else appText,
                contentColor = if (filled) appText else appCanvas,
                disabledContainerColor = appRaised.copy(alpha = 0.6f),
                disabledContentColor = appMuted.copy(alpha = 0.5f),
            ),
            contentPadding = padding,
        ) { label() }
    }
}

/** A small outlined status tag. */
@Composable
internal fun QuietTag(text: String, color: Color = appMuted) {
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Label of an interior text field. */
@Composable
internal fun AegisLabel(text: String = "") {
    Text(text, color = appMuted, style = MaterialTheme.typography.bodySmall)
}

/** The round mark at the end of a selectable row: a check inside a filled circle when selected. */
@Composable
internal fun SelectionMark(selected: Boolean) {
    Box(
        Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(if (selected) appText else Color.Transparent)
            .border(1.5.dp, if (selected) appText else appMuted, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = appCanvas, modifier = Modifier.size(16.dp))
    }
}
