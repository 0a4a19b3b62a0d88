/*
 * Renders one chat message as a left-aligned column: an author line, then the message text, then,
 * for photo messages, a button to view the photo. The button's click handler is a remembered
 * SendPhotoAction, and the button is disabled while busy is true. All state comes from the caller
 * as shared MutableState.
 */
package com.fenvebex.vpn

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope

internal class PhotoMessageColumn(
    private val message: HumanSupportClient.Message,
    private val current: MutableState<HumanSupportClient.Ticket?>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val invite: String,
    private val notice: MutableState<String?>,
    private val openedPhoto: MutableState<Bitmap?>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                if (message.author == "operator") "Поддержка" else "Вы",
                color = appMuted
            )
            // Text is hidden only for a photo message whose text is exactly the placeholder. For
            // example, a photo whose text is a caption still shows that caption above the button.
            if (!message.photo || message.text != "Фотография") {
                Text(message.text, color = appText)
            }
            if (message.photo) {
                TextButton(
                    onClick = remember(current, busy, scope, invite, notice, message) { SendPhotoAction(current, message, scope, busy, invite, openedPhoto, notice) },
                    enabled = !busy.value,
                    content = { Text("Посмотреть фото") }
                )
            }
        }
    }
}
