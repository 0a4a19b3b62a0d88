package com.fenvebex.vpn

/**
 * Suspends until the controller's refresh returns; it adds no handling of its own.
 */
private suspend fun refresh(controller: PartnerAccountController) = controller.refresh()
