package com.fenvebex.vpn

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders one transcript entry of the support chat as a bubble; user messages
 * are drawn on the user's side.
 */
class SupportChatItem(private val items: List<SupportClient.Message>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val message = items[i]
        // Only the exact role "user" is drawn on the user's side; any other role renders as the
        // other party.
        Bubble(message.content, message.role == "user")
    }
}
