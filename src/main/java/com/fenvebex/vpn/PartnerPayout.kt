package com.fenvebex.vpn

/**
 * amount is a Long; createdAt stays as an unparsed string.
 */
data class PartnerPayout(
    val id:String,
    val amount:Long,
    val network:String,
    val addressMasked:String,
    val status:String,
    val createdAt:String
)
