/*
 * Captures the chat's scope, invite and ten state holders as a function that takes a
 * LazyListScope, so a lazy list can build its content by calling it. Each call passes everything
 * to humanSupportChatLambda8Action.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HumanSupportChatLambda8(
    private val tickets: MutableState<List<HumanSupportClient.Summary>>,
    private val generation: MutableIntState,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val invite: String,
    private val busy: MutableState<Boolean>,
    private val current: MutableState<HumanSupportClient.Ticket?>,
    private val creating: MutableState<Boolean>,
    private val pending: MutableState<PendingHuman?>,
    private val attachment: MutableState<ByteArray?>,
    private val draft: MutableState<String>,
    private val notice: MutableState<String?>
) : (LazyListScope) -> Unit {
    /**
     * The list scope goes last, after the captured values, in the order the action's parameters
     * expect.
     */
    override fun invoke(listScope: LazyListScope) {
        humanSupportChatLambda8Action(
            tickets,
            generation,
            scope,
            loading,
            invite,
            busy,
            current,
            creating,
            pending,
            attachment,
            draft,
            notice,
            listScope
        )
    }
}
