/*
 * Renders a ticket summary's status and last-update stamp as one line of text in a row.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class HumanSupportConversationLabel(
        private val item: HumanSupportClient.Summary
    ) {
        @Composable
        fun RowScope.Label() {
            // The open label appears only when status is exactly "open"; any other value shows
            // closed. updatedAt keeps only its first ten characters.
            Text(
                "${if (item.status == "open") "Открыто" else "Закрыто"} · ${item.updatedAt.take(10)}"
            )
        }
    }
