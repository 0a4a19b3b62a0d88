/*
 * Holds one rename request and passes the invite, the target's deviceId and the name to
 * BootstrapClient.renameOwnDevice.
 */
package com.fenvebex.vpn

class RenameDeviceCall(
    val invite: String,
    val target: BootstrapClient.DeviceInfo,
    val name: String
) {
    fun rename(): String? =
        BootstrapClient.renameOwnDevice(invite, target.deviceId, name)
}
