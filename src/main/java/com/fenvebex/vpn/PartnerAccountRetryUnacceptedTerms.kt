package com.fenvebex.vpn

/**
 * Delegates entirely to retryUnaccepted; it adds no checks of its own here.
 */
private suspend fun retryCurrentTerms(controller: PartnerAccountController) =
    controller.retryUnaccepted()
