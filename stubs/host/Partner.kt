// Stand-in for the backend's partner program (part of BackendStandIn). Test code only.
package com.fenvebex.vpn.standin

internal object Partner {
    fun reset() {}
    fun serve(call: Call) = call.error(404, "not_found")
    fun credit(invite: String, minor: Long) {}
    fun setMode(invite: String, mode: String) {}
}
