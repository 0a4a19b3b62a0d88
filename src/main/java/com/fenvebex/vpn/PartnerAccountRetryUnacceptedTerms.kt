/*
 * Forwards unchanged to the controller's suspending retryUnaccepted and returns its result.
 */
package com.fenvebex.vpn

internal suspend fun retryUnaccepted(controller: PartnerAccountController) =
    controller.retryUnaccepted()
