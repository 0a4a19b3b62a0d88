/*
 * Captures every argument of one TvScreen call so the call can be replayed later as a (Composer,
 * Int) function. Each invoke passes the stored values through in their stored order, with the
 * composer supplied at call time. The only change is to the first int, which gets its lowest bit
 * set. The changed argument that invoke receives is not passed on.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.Composer

/**
 * Everything TvScreen needs is fixed at construction, so repeated invokes show the same screen
 * until a new instance is built.
 */
class TvScreenLambda13(
    val title: String,
    val showBadge: Boolean,
    val items: List<Location>,
    val index: Int,
    val subtitle: String,
    val description: String,
    val timeoutMillis: Long,
    val footer: String,
    val isSelected: Boolean,
    val isLoading: Boolean,
    val subscription: BootstrapClient.Subscription?,
    val updateInfo: Updater.UpdateInfo?,
    val message: String?,
    val onConfirm: () -> Unit,
    val onDismiss: () -> Unit,
    val onSelect: (Location) -> Unit,
    val onChange: (String) -> Unit,
    val onRetry: () -> Unit,
    val onRename: (BootstrapClient.DeviceInfo) -> Unit,
    val onRevoke: (BootstrapClient.DeviceInfo) -> Unit,
    val onOpen: (BootstrapClient.DeviceInfo) -> Unit,
    val onBack: () -> Unit,
    val onRefresh: () -> Unit,
    val onHelp: () -> Unit,
    val first: Int,
    val second: Int,
    val third: Int
) : Function2<Composer?, Int?, Any?> {
    /**
     * "first or 1" sets bit 0 and keeps the other bits. For example, first = 4 gives 5, and first
     * = 5 stays 5. second and third pass through unchanged.
     */
    override fun invoke(composer: Composer?, changed: Int?): Any =
        TvScreen(
            title,
            showBadge,
            items,
            index,
            subtitle,
            description,
            timeoutMillis,
            footer,
            isSelected,
            isLoading,
            subscription,
            updateInfo,
            message,
            onConfirm,
            onDismiss,
            onSelect,
            onChange,
            onRetry,
            onRename,
            onRevoke,
            onOpen,
            onBack,
            onRefresh,
            onHelp,
            composer,
            first or 1,
            second,
            third
        )
}
