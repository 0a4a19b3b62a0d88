/*
 * Loads a summary's full ticket and wraps any thrown exception in a Result.
 */
package com.fenvebex.vpn

internal suspend fun fetchTicketDetail(
        invite: String,
        item: HumanSupportClient.Summary
    ): Result<HumanSupportClient.Ticket> {
        return runCatching { HumanSupportClient.detail(invite, item.id) }
    }
