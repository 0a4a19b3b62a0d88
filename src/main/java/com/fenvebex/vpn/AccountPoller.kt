package com.fenvebex.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Polls every 30 seconds until the scope is cancelled. A failed device fetch only changes status
 * and never clears the shown device list.
 */
internal suspend fun CoroutineScope.pollAccount(
    invite: String,
    sub: MutableState<BootstrapClient.Subscription>,
    nameRevision: MutableState<Long>,
    devices: MutableState<List<BootstrapClient.DeviceInfo>>,
    status: MutableState<AccountState>,
) {
    while (isActive) {
        // The subscription is read first, independently of the device list.
        val freshSub = withContext(Dispatchers.IO) { BootstrapClient.fetchSubscription(invite) }
        // An unreadable subscription must not drop a cached trial: keep the cached
        // subscription, marked unknown, until the server states otherwise.
        sub.value = if (freshSub.known || sub.value.trial == null) {
            freshSub
        } else {
            sub.value.copy(
                status = "unknown",
                trial = sub.value.trial?.copy(exhausted = null, balance = null)
            )
        }
        // Capture the revision before the request so that a rename made
        // meanwhile can be detected.
        val rev = nameRevision.value
        // Device-list errors are caught here so that they set the status. An exception from
        // fetchSubscription is not caught and ends the loop.
        val fresh = withContext(Dispatchers.IO) { runCatching { BootstrapClient.listOwnDevices(invite) } }
            .map { newDevices ->
                // A rename happened while this poll was in flight: keep the local
                // names of known devices and take everything else from the fresh list.
                if (rev != nameRevision.value)
                    // Devices not in the local list keep their server name, so new devices still
                    // appear.
                    newDevices.map { device ->
                        device.copy(name = devices.value
                            .firstOrNull { it.deviceId == device.deviceId }?.name ?: device.name)
                    }
                else newDevices
            }
        fresh.onSuccess {
            devices.value = it
            status.value = AccountState.OK
        }.onFailure {
            // Only an invalid code maps to INVALID. Any other failure counts as offline and is
            // retried next round.
            status.value = if (it is BootstrapClient.CodeInvalidException) AccountState.INVALID
                           else AccountState.OFFLINE
        }
        delay(30_000)
    }
}
