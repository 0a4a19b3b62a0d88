package com.fenvebex.vpn

class TvDevicesFetch(
    val invite: String
) {
    /**
     * Wraps the lookup so every Throwable becomes a failed Result instead of propagating to the
     * caller.
     */
    fun fetch(): Result<List<BootstrapClient.DeviceInfo>> {
        return try {
            val devices = tvDevicesLookup(invite)
            Result.success(devices)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
}
