/*
 * A smaller version of the list-content wrapper that captures only seven values: scope, invite,
 * busy, loading, current, tickets and notice.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class HumanSupportChatLambda9(
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val current: MutableState<HumanSupportClient.Ticket?>,
    private val scope: CoroutineScope,
    private val invite: String,
    private val tickets: MutableState<List<HumanSupportClient.Summary>>,
    private val notice: MutableState<String?>
) : (LazyListScope) -> Unit {
    /**
     * Each call passes these values and then the list scope to humanSupportChatLambda9Action.
     */
    override fun invoke(listScope: LazyListScope) {
        humanSupportChatLambda9Action(
            busy,
            loading,
            current,
            scope,
            invite,
            tickets,
            notice,
            listScope
        )
    }
}
