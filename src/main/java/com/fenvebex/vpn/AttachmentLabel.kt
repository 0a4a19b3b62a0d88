/*
 * Shows the photo attachment toggle label. It reads "remove" while the shared attachment state
 * holds bytes and "attach" while it is null.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AttachmentLabel(private val attachment: MutableState<ByteArray?>) {
    @Composable
    fun RowScope.Content() {
        Text(if (attachment.value == null) "Прикрепить фото" else "Убрать фото")
    }
}
