package com.fenvebex.vpn

import android.content.Context

// Asks the support endpoint and wraps any failure into the result instead of throwing.
suspend fun answer(ctx: Context, question: String, invite: String): Result<String> =
    runCatching { SupportClient.ask(ctx, question, invite).text }
