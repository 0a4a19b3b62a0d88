/*
 * Forwards a result check unchanged to the controller's suspending checkResult.
 */
package com.fenvebex.vpn

internal suspend fun checkNow(controller: PartnerAccountController) = controller.checkResult()
