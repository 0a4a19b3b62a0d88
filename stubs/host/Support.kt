// Stand-in for the backend's support assistant and human support desk (part of BackendStandIn).
// Test code only.
package com.fenvebex.vpn.standin

internal object Support {
    fun reset() {}
    fun serve(call: Call) = call.error(404, "not_found")
    fun operatorReply(ticketId: String, text: String) {}
    fun close(ticketId: String) {}
    fun ticketIds(invite: String): List<String> = emptyList()
}
