/*
 * Captures the support screen's state into a no-argument callable that returns whatever
 * supportChatLambda returns. The states and list are shared objects, so the handler sees their
 * current values, while humanActive and invite stay fixed at construction.
 */
package com.fenvebex.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

// Takes no arguments and forwards the captured screen state to the chat handler.
internal class SupportChatLambda2(
    private val draft: MutableState<String>,
    private val humanActive: Boolean?,
    private val messages: SnapshotStateList<SupportClient.Message>,
    private val scope: CoroutineScope,
    private val clearError: MutableState<Boolean>,
    private val clearing: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val invite: String,
    private val loading: MutableState<Boolean>,
) : Function0<Any?> {
    /**
     * The arguments must stay in the order of supportChatLambda's parameters.
     */
    override fun invoke(): Any? = supportChatLambda(
        draft, humanActive, messages, scope, clearError, clearing, busy, context, invite, loading
    )
}
