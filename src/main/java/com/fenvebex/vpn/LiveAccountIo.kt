/*
 * Binds each AccountIo operation to its live backend by one-line delegation: location reports go
 * to LocationRefreshApi, pending revocations are flushed through ProfileStore, and the invite,
 * device, subscription and location calls go to BootstrapClient.
 */
package com.fenvebex.vpn

import android.content.Context

object LiveAccountIo : AccountIo {
    override fun reportLocation(code: String, report: LocationRefreshReport) = LocationRefreshApi.post(code, report)
    /**
     * Arguments pass through in the same order, with no checks added.
     */
    override fun redeem(invite: String, label: String, installation: String, previous: String, refresh: Boolean) =
        BootstrapClient.redeemInvite(invite, label, installation, previous, refresh)
    override fun devices(invite: String) = BootstrapClient.listOwnDevices(invite)
    override fun subscription(invite: String) = BootstrapClient.fetchSubscription(invite)
    override fun locations() = BootstrapClient.locations()
    override fun revoke(invite: String, device: String) = BootstrapClient.revokeOwnDevice(invite, device)
    override fun flushRevocations(context: Context) = ProfileStore.flushRevocations(context)
}
