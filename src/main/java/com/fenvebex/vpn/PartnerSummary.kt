/*
 * Combines nullable referral, balances, service and terms objects with sale counters.
 */
package com.fenvebex.vpn

/**
 * Trailing parameters have defaults, so callers may omit them.
 */
data class PartnerSummary(
    val enabled: Boolean,
    val mode: String,
    val currency: String,
    val referral: PartnerReferral?,
    val balances: PartnerBalances?,
    val service: PartnerService?,
    val terms: PartnerTerms?,
    val sales: Long = 0L,
    val paidSales: Long = 0L,
    val customers: Long = 0L,
    val acceptedTermsVersion: String = ""
)
