/*
 * Groups a partner service's details with its list of offers.
 */
package com.fenvebex.vpn

data class PartnerService(
    val id: String,
    val name: String,
    val description: String,
    val status: String,
    val url: String,
    val offers: List<PartnerOffer>
)
