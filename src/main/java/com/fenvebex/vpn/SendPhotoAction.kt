/*
 * Click handler that loads the photo of one message through viewPhoto. It uses the id of the
 * currently open conversation and hands over the busy, openedPhoto and notice states.
 */
package com.fenvebex.vpn

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SendPhotoAction(
    private val current: MutableState<HumanSupportClient.Ticket?>,
    private val message: HumanSupportClient.Message,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val invite: String,
    private val openedPhoto: MutableState<Bitmap?>,
    private val notice: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        // Does nothing when no conversation is current or its summary id is null; the id is read
        // at click time, not at construction.
        current.value?.summary?.id?.let { id ->
            scope.viewPhoto(busy, invite, openedPhoto, notice, id, message.id)
        }
    }
}
