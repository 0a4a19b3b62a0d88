/*
 * Prepares a picked image on the IO dispatcher, then either stores its bytes and clears the
 * notice, or sets a photo error notice.
 */
package com.fenvebex.vpn

import android.content.ContentResolver
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPhoto(
    resolver: ContentResolver,
    uri: Uri,
    attachment: MutableState<ByteArray?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { HumanSupportPhoto.prepare(resolver, uri) }
    }
    result.onSuccess {
        attachment.value = it
        notice.value = null
    }.onFailure {
        notice.value = explain(HumanSupportClient.Failure("photo"))
    }
    // Clears busy after either outcome.
    busy.value = false
}
