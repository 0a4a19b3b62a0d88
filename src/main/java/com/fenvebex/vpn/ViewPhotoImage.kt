/*
 * Fetches a message's photo as a Bitmap, with thrown exceptions returned as a failed Result.
 */
package com.fenvebex.vpn

import android.graphics.Bitmap

fun loadPhotoImage(
    invite: String,
    id: String,
    messageId: String,
): Result<Bitmap> = runCatching {
    HumanSupportClient.photo(invite, id, messageId)
}
