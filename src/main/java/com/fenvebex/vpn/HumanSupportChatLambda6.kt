/*
 * Packs the support chat's scope, invite and shared Compose state into a no-argument function
 * object. Each call passes every captured value to humanSupportChatLambda6Action, unchanged and in
 * a fixed order.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class HumanSupportChatLambda6(
    private val scope: CoroutineScope,
    private val invite: String,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val current: MutableState<HumanSupportClient.Ticket?>,
    private val creating: MutableState<Boolean>,
    private val generation: MutableIntState,
    private val onActiveChange: (Boolean) -> Unit,
    private val tickets: MutableState<List<HumanSupportClient.Summary>>,
    private val notice: MutableState<String?>
) : () -> Unit {
    /**
     * The object keeps no state of its own. Each call reads the current values through the same
     * MutableState references it was built with.
     */
    override fun invoke() {
        humanSupportChatLambda6Action(
            scope,
            invite,
            busy,
            loading,
            current,
            creating,
            generation,
            onActiveChange,
            tickets,
            notice
        )
    }
}
