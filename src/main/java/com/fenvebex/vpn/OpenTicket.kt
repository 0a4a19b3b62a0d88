/*
 * Fetches one ticket's detail on the IO dispatcher. On success it becomes the current ticket and
 * the compose fields are cleared; on failure an explained notice is shown. busy stays true while
 * this runs.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openTicket(
        busy: MutableState<Boolean>,
        invite: String,
        item: HumanSupportClient.Summary,
        current: MutableState<HumanSupportClient.Ticket?>,
        creating: MutableState<Boolean>,
        pending: MutableState<PendingHuman?>,
        attachment: MutableState<ByteArray?>,
        draft: MutableState<String>,
        consent: MutableState<Boolean>,
        notice: MutableState<String?>
    ) {
        busy.value = true
        // fetchTicketDetail returns a Result and does not throw, so a failed fetch still reaches
        // the line that clears busy.
        withContext(Dispatchers.IO) { fetchTicketDetail(invite, item) }
            .onSuccess {
                current.value = it
                // Clearing these gives the opened ticket an empty draft, no attachment, no pending
                // item and consent unset.
                creating.value = false
                pending.value = null
                attachment.value = null
                draft.value = ""
                consent.value = false
            }
            .onFailure { notice.value = explain(it) }
        busy.value = false
    }
