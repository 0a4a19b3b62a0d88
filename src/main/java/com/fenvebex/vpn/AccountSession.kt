/*
 * Holds an epoch number together with an optional invite and an optional device identifier.
 */
package com.fenvebex.vpn

data class AccountSession(val epoch: Long, val invite: String?, val device: String?)
