/*
 * Groups six partner balance amounts, each a Long, into one value object.
 */
package com.fenvebex.vpn

data class PartnerBalances(
    val pending: Long,
    val available: Long,
    val reserved: Long,
    val paid: Long,
    val credited: Long,
    val debt: Long,
)
