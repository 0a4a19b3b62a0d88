/*
 * Immutable value pairing an offer id and tariff with a Long price.
 */
package com.fenvebex.vpn

data class PartnerOffer(val id:String, val tariff:String, val price:Long)
