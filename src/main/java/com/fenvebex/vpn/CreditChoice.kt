package com.fenvebex.vpn

/** A tariff option with its display label, amount and duration in days. */
internal data class CreditChoice(
    val tariff: String,
    val label: String,
    val amount: Long,
    val days: Int,
)
