/*
 * Immutable record of an operation's status, kind, id and optional error text.
 */
package com.fenvebex.vpn

data class PartnerOperation(val status:String, val kind:String, val id:String, val error:String="")
