/*
 * This interface covers account calls: redeeming an invite for a device, reading the subscription,
 * listing and revoking devices, listing locations, reporting a location refresh and flushing
 * revocations. Only redeem, reportLocation and flushRevocations declare exceptions, for Java
 * callers. reportLocation defaults to returning null, so implementations may leave it out.
 */
package com.fenvebex.vpn

import android.content.Context
import java.io.IOException
import org.json.JSONException

/** Account and bootstrap operations. */
interface AccountIo {
    @Throws(
        BootstrapClient.BootstrapException::class,
        BootstrapClient.TooManyDevicesException::class,
        BootstrapClient.UnreachableException::class,
        IOException::class,
        JSONException::class,
    )
    fun redeem(invite: String, label: String, installation: String, previous: String, refresh: Boolean): BootstrapClient.RedeemResult
    fun subscription(invite: String): BootstrapClient.Subscription
    fun devices(invite: String): List<BootstrapClient.DeviceInfo>
    fun revoke(invite: String, device: String)
    fun locations(): List<BootstrapClient.LocationInfo>
    @Throws(IOException::class, JSONException::class)
    fun reportLocation(code: String, report: LocationRefreshReport): String? = null
    @Throws(JSONException::class)
    fun flushRevocations(context: Context)
}
