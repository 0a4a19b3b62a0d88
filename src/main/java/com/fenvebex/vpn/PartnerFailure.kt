/*
 * An exception that carries a PartnerFailureKind with its message, so callers can branch on the
 * failure category.
 */
package com.fenvebex.vpn

class PartnerFailure(
    val kind: PartnerFailureKind,
    message: String,
) : Exception(message)
