/*
 * Polls the device list for one invite until its coroutine is no longer active, and reports
 * progress through three Compose states. Each round fetches on Dispatchers.IO and stores either a
 * fixed error message or the devices that are not revoked. It then clears loading, waits
 * tvAccountPollMillis, and sets loading again and clears the error before the next round.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class TvDevicesPoller(
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val invite: String,
    private val devicesState: MutableState<List<BootstrapClient.DeviceInfo>>
) {

    suspend fun CoroutineScope.poll() {
        if (!isActive) return

        loadingState.value = true
        errorState.value = null

        while (true) {
            val result = withContext(Dispatchers.IO) {
                TvDevicesFetch(invite).fetch()
            }
            val error = result.exceptionOrNull()

            // On failure devicesState keeps the previous list, so a failed round shows the error
            // beside the older devices.
            if (error != null) {
                errorState.value = "Не удалось. Попробуйте ещё раз."
            } else {
                val devices = result.getOrThrow()
                // Only the exact status "revoked" is dropped, and any other status value is kept.
                val filtered = devices.filter { it.status != "revoked" }
                devicesState.value = filtered
            }

            loadingState.value = false

            delay(tvAccountPollMillis)

            if (!isActive) return
            loadingState.value = true
            errorState.value = null
        }
    }
}
