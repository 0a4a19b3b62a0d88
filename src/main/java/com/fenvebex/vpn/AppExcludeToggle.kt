/*
 * Builds a click handler that stores the app's exclusion as the opposite of on, then rereads the
 * stored set into state.
 */
package com.fenvebex.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun appExcludeToggle(
    ctx: Context,
    e: InstalledApps.Entry,
    on: Boolean,
    excluded: MutableState<Set<String>>,
): () -> Unit = {
    Settings.setAppExcluded(ctx, e.pkg, !on)
    excluded.value = Settings.excludedApps(ctx).toSet()
}
