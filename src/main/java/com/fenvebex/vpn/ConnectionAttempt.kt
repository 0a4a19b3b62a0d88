package com.fenvebex.vpn

/** One logical connection operation. */
internal data class ConnectionAttempt(
    val session: AccountSession,
    val revision: Long,
)
