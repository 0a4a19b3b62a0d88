/*
 * Runs tvDevicesLookup for an invite and turns anything it throws into a failed Result instead of
 * letting it escape.
 */
package com.fenvebex.vpn

class TvDevicesFetch(
    val invite: String
) {
    fun fetch(): Result<List<BootstrapClient.DeviceInfo>> {
        return try {
            Result.success(tvDevicesLookup(invite))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
