/*
 * Passes an already built pending operation unchanged to the controller's submit.
 */
package com.fenvebex.vpn

internal suspend fun submitPartnerOperation(
    controller: PartnerAccountController,
    operation: PartnerPendingOperation,
) = controller.submit(operation)
