/*
 * Passes the target's device ID and the new name to renameOwnDevice and returns its string.
 */
package com.fenvebex.vpn

internal suspend fun saveDeviceName(
    invite: String,
    target: BootstrapClient.DeviceInfo,
    newName: String,
): String = BootstrapClient.renameOwnDevice(invite, target.deviceId, newName)
