/*
 * Lays out each QUICK string as a rounded, bordered chip in a wrapping row. A tap overwrites the
 * whole draft with the chip's text rather than appending to it. The enabled check needs
 * humanActive to be exactly false, so a null value (not yet known) disables the chips as well.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Quick-reply chips: tapping one puts its text into the draft. They are
// tappable only while no human agent is active and no clear is running.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.SupportChatItemContent(
    humanActive: Boolean?,
    draft: MutableState<String>,
    clearing: MutableState<Boolean>,
) {
    // FlowRow wraps chips onto new lines when the row runs out of width, with 8dp gaps both
    // between chips and between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) { QUICK.forEach { s ->
        val onClick = remember(s) { { draft.value = s } }
        // The tap handler is remembered with the chip text as its key, so it keeps the same
        // instance across recompositions; heightIn keeps each chip at least 48dp tall even when
        // its text is short.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(appPanel)
                .border(1.dp, appBorder.copy(alpha = 0.65f), RoundedCornerShape(24.dp))
                .aegisTap(
                    onTap = onClick,
                    enabled = !clearing.value && humanActive == false
                )
                .heightIn(min = 48.dp)
                .padding(
                    horizontal = 14.dp,
                    vertical = 12.dp
                )
        ) { Text(s, style = MaterialTheme.typography.bodyMedium, color = appTextSoft) }
    } }
}
