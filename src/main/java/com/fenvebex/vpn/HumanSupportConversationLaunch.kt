/*
 * A click handler that opens one ticket from the list. It first advances the shared generation
 * counter, then starts openTicket in the given scope, so the fetch does not block the caller. The
 * counter changes on the calling thread before the coroutine starts, so the new value is already
 * in place when invoke returns.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class HumanSupportConversationLaunch(
            private val scope: CoroutineScope,
            private val generation: MutableIntState,
            private val busy: MutableState<Boolean>,
            private val invite: String,
            private val item: HumanSupportClient.Summary,
            private val current: MutableState<HumanSupportClient.Ticket?>,
            private val creating: MutableState<Boolean>,
            private val pending: MutableState<PendingHuman?>,
            private val attachment: MutableState<ByteArray?>,
            private val draft: MutableState<String>,
            private val consent: MutableState<Boolean>,
            private val notice: MutableState<String?>
        ) : () -> Unit {
            override fun invoke() {
                val run = generation.intValue
                // The counter is read and then written, so 5 becomes 6. Two taps give two
                // increments and two separate fetches.
                generation.intValue = run + 1
                scope.launch {
                    openTicket(
                        busy,
                        invite,
                        item,
                        current,
                        creating,
                        pending,
                        attachment,
                        draft,
                        consent,
                        notice
                    )
                }
            }
        }
