/*
 * Shows one support message as a card in a lazy list. It hands the shared ticket, busy flag,
 * coroutine scope, invite, notice and open-photo states on to HumanSupportMessageContent, so
 * changes made there reach the whole screen.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class HumanSupportItemContent(
    private val items: List<HumanSupportClient.Message>,
    private val current: MutableState<HumanSupportClient.Ticket?>,
    private val busy: MutableState<Boolean>,
    private val uiScope: CoroutineScope,
    private val invite: String,
    private val notice: MutableState<String?>,
    private val openedPhoto: MutableState<OpenedPhoto?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        PremiumCard {
            // The index picks the message from items, so it must lie within the list passed in, or
            // the lookup throws.
            HumanSupportMessageContent(
                message = items[index],
                current = current,
                busy = busy,
                uiScope = uiScope,
                invite = invite,
                notice = notice,
                openedPhoto = openedPhoto,
            )
        }
    }
}
