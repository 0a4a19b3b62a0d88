/*
 * Renders one entry of the conversation list as a button showing its last message and its open or
 * closed status. A click increments generation, then calls open with this summary's id and the
 * shared current, creating, pending, attachment, draft, consent and notice states. The button is
 * disabled while busy is true.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope

class SummaryItem(
    private val items: List<*>,
    private val generation: MutableIntState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val invite: String,
    private val current: MutableState<HumanSupportClient.Ticket?>,
    private val creating: MutableState<Boolean>,
    private val pending: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val consent: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val attachment: MutableState<ByteArray?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // Unchecked cast: every element of items must be a Summary, or this throws when the row is
        // composed.
        val summary = item as HumanSupportClient.Summary
        TextButton(
            onClick = remember(generation, scope, busy, invite, summary, current, creating, pending, draft, consent, notice) {
                { generation.intValue++; scope.open(busy, invite, summary.id, current, creating, pending, attachment, draft, consent, notice) }
            },
            enabled = !busy.value,
            content = {
                Column(horizontalAlignment = Alignment.Start) {
                    // The preview is capped at two lines regardless of message length.
                    Text(summary.lastMessage, color = appText, maxLines = 2)
                    // Only the exact status "open" shows as open; any other value, including
                    // unknown ones, shows as closed.
                    Text(if (summary.status == "open") "Открыто" else "Закрыто", color = appMuted)
                }
            }
        )
    }
}
