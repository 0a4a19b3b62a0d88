/*
 * Holds partner share rates, hold days, payout and credit settings.
 */
package com.fenvebex.vpn

/**
 * Only url has a default; callers supply every other field.
 */
data class PartnerTerms(
    val version: String,
    val referralShareBps: Int,
    val partnerShareBps: Int,
    val holdDays: Int,
    val payoutMinimum: Long,
    val creditsEnabled: Boolean,
    val payoutsEnabled: Boolean,
    val payoutNetworks: List<String>,
    val creditMonth: Long,
    val creditYear: Long,
    val monthDays: Int,
    val yearDays: Int,
    val url: String = ""
)
