/*
 * Holds text, optional photo bytes, a key and an optional ticket id.
 */
package com.fenvebex.vpn

data class PendingHuman(
    val text: String, val photo: ByteArray?, val key: String, val ticketId: String?)
