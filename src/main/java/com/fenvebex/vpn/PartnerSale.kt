/*
 * Holds one partner sale record as an immutable value object.
 */
package com.fenvebex.vpn

data class PartnerSale(
    val id: String,
    val kind: String,
    val tariff: String,
    val amount: Long,
    val reward: Long,
    val status: String,
    val createdAt: String
)
