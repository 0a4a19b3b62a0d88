/*
 * Immutable referral value holding a code, a url and an Int shareBps.
 */
package com.fenvebex.vpn

data class PartnerReferral(
    val code:String,
    val url:String,
    val shareBps:Int
)
