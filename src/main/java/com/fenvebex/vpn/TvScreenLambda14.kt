/*
 * Captures every argument of one TvScreen call so the call can be replayed later as a (Composer,
 * Int) function. Each invoke forwards the stored values in their stored order, with the composer
 * supplied at call time. The only change is to the first int, which has its lowest bit forced on.
 * The incoming changed value is ignored.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.Composer

/**
 * All screen inputs are fixed when the instance is built. Only the composer varies between
 * invokes.
 */
class TvScreenLambda14(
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
     * "first or 1" keeps the existing bits of first and adds bit 0. For example, first = 8 gives
     * 9, and first = 9 gives 9. second and third are forwarded unchanged.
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
