/*
 * Runs refresh in its initial mode. Every argument passes through unchanged; only the initial flag
 * is fixed, and it is set to true.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun initialRefresh(
        invite: String,
        busy: MutableState<Boolean>,
        loading: MutableState<Boolean>,
        current: MutableState<HumanSupportClient.Ticket?>,
        creating: MutableState<Boolean>,
        generation: MutableIntState,
        onActiveChange: (Boolean) -> Unit,
        tickets: MutableState<List<HumanSupportClient.Summary>>,
        notice: MutableState<String?>
    ) {
        // These positional arguments must follow the order of refresh's parameters. Only initial
        // is named.
        refresh(
            invite,
            busy,
            loading,
            current,
            creating,
            generation,
            onActiveChange,
            tickets,
            notice,
            initial = true
        )
    }
