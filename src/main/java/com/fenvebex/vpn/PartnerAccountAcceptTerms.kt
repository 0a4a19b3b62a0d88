/*
 * Builds a "terms" operation that posts the accepted terms version to /terms/accept, with a
 * Russian label for the user, and hands it to the controller's submit.
 */
package com.fenvebex.vpn

import org.json.JSONObject

internal suspend fun acceptTerms(
    controller: PartnerAccountController,
    terms: PartnerTerms,
) = controller.submit(
    PartnerPendingOperation.create(
        "terms",
        "/terms/accept",
        JSONObject().put("terms_version", terms.version),
        "Принятие условий программы",
    ),
)
