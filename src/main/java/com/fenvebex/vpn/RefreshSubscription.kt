/*
 * Fetches the subscription on the IO dispatcher and stores it unconditionally, without the
 * poller's cached-trial guard.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSubscription(
    invite: String,
    sub: MutableState<BootstrapClient.Subscription>,
) {
    sub.value = withContext(Dispatchers.IO) { BootstrapClient.fetchSubscription(invite) }
}
