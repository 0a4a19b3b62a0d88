/*
 * Lists the six categories a PartnerFailure can be tagged with.
 */
package com.fenvebex.vpn

enum class PartnerFailureKind {
  NETWORK,
  AMBIGUOUS,
  ACCESS,
  UNAVAILABLE,
  REJECTED,
  PROTOCOL,
}
