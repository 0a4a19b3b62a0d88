/*
 * Builds a "service" operation for the given path, adds the terms version to the payload, and
 * submits it through the controller.
 */
package com.fenvebex.vpn

import org.json.JSONObject

internal suspend fun submitServiceOperation(
    controller: PartnerAccountController,
    path: String,
    payload: JSONObject,
    terms: PartnerTerms,
    detail: String,
) = controller.submit(
    PartnerPendingOperation.create(
        "service",
        path,
        payload.put("terms_version", terms.version),
        detail,
    ),
)
