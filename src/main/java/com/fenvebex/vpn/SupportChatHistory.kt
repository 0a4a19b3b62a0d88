package com.fenvebex.vpn

import android.content.Context

// Fetches the chat history for this invite; any failure is returned
// inside the Result instead of being thrown.
suspend fun loadHistory(
    context: Context,
    invite: String
): Result<List<SupportClient.Message>> = runCatching { SupportClient.history(context, invite) }
