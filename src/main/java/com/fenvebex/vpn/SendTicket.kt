/*
 * Sends a pending message: no ticketId creates a ticket, otherwise replies; thrown exceptions
 * become a failed Result.
 */
package com.fenvebex.vpn

fun sendTicket(operation: PendingHuman, invite: String): Result<HumanSupportClient.Ticket> = runCatching {
    val ticketId = operation.ticketId
    if (ticketId == null) {
        HumanSupportClient.create(invite, operation.text, operation.key, operation.photo)
    } else {
        HumanSupportClient.reply(invite, ticketId, operation.text, operation.key, operation.photo)
    }
}
