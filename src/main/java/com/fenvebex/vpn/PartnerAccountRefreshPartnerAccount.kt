/*
 * Forwards an account refresh unchanged to the controller's suspending refresh.
 */
package com.fenvebex.vpn

internal suspend fun refresh(controller: PartnerAccountController) = controller.refresh()
