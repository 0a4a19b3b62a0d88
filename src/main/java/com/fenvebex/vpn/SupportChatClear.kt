package com.fenvebex.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Clears the support chat for this invite on the IO dispatcher.
//
// On success the local message list is emptied; on failure the
// clear-error flag is set. Either way the clearing flag is reset.
suspend fun clearChat(
    messages: SnapshotStateList<SupportClient.Message>,
    context: Context,
    invite: String,
    clearError: MutableState<Boolean>,
    clearing: MutableState<Boolean>
) {
    // Any exception from the clear call is caught and kept only as a value, so this function never
    // throws on a failed clear.
    val err = withContext(Dispatchers.IO) {
        runCatching { SupportClient.clear(context, invite) }.exceptionOrNull()
    }
    if (err == null) {
        messages.clear()
    } else {
        clearError.value = true
    }
    // Runs on both paths, so the clearing flag can never stay stuck after an attempt.
    clearing.value = false
}
