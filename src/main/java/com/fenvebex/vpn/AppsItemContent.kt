/*
 * Renders one row of the installed-apps list and lets a tap toggle whether that app is in the
 * shared excluded package set. A lazy list calls the class as a composable with each item index.
 * It looks up the entry in items and tests its pkg against excluded.value. It hands that state
 * holder, with the current flag, to appExcludeToggle. Reading excluded.value here means a later
 * write to it recomposes the rows that read it.
 */
package com.fenvebex.vpn

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class AppsItemContent(
    private val items: List<InstalledApps.Entry>,
    private val ctx: Context,
    private val excluded: MutableState<Set<String>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the list lookup throws.
        val app = items[index]
        // Membership is by package name only, so two entries with the same pkg share one excluded
        // flag.
        val isExcluded = app.pkg in excluded.value
        // The remember key includes isExcluded, so the tap handler is rebuilt when the flag flips
        // instead of keeping the old value. Excluded rows swap to appRaised and appMuted, while
        // others use appPanel and appBorder at 65% alpha.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(if (isExcluded) appRaised else appPanel)
                .border(1.dp, if (isExcluded) appMuted else appBorder.copy(alpha = .65f), RoundedCornerShape(16.dp))
                .aegisTap(remember(ctx, app, isExcluded) { appExcludeToggle(ctx, app, isExcluded, excluded) }, selected = isExcluded, stripe = true)
                .padding(16.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // Weight 1f gives the text column whatever width the spacer and mark leave, so long
            // labels ellipsize instead of pushing the mark out.
            Column(
                Modifier.weight(1f)
            ) {
                Text(app.label, color = appTextSoft, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 2)
                Spacer(Modifier.height(4.dp))
                // The if-expression binds as the right operand of +, so system apps get a suffix
                // appended after the package name.
                Text(
                    app.pkg + if (app.system) " · системное" else "",
                    color = appMuted,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            Spacer(Modifier.width(12.dp))
            SelectionMark(isExcluded)
        }
    }

}
