package com.fenvebex.vpn

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File

/**
 * Singleton that coordinates downloading of APK updates and exposes
 * the progress and result as Compose state.
 */
object UpdateCoordinator {

    val status: MutableState<String?> = mutableStateOf(null)
    val busy: MutableState<Boolean> = mutableStateOf(false)
    val ready: MutableState<Pair<Updater.UpdateInfo, File>?> = mutableStateOf(null)
    private val operationInfo: MutableState<Updater.UpdateInfo?> = mutableStateOf(null)

    // Handler for posting results back to the main thread
    private val main = Handler(Looper.getMainLooper())

    // Download function; replaceable so the transfer can be substituted
    internal var transfer: (Context, Updater.UpdateInfo, (Int) -> Unit) -> File = Updater::download

    /** Returns the downloaded file if it matches [info], else null. */
    fun readyFor(info: Updater.UpdateInfo): File? =
        ready.value?.takeIf { it.first == info }?.second

    /** Returns the current status message if it belongs to [info], else null. */
    fun statusFor(info: Updater.UpdateInfo): String? = when {
        // Status is shown only for the version being handled; another version gets a wait notice
        // while busy.
        operationInfo.value == info -> status.value
        busy.value -> "Завершаем загрузку предыдущей версии…"
        else -> null
    }

    fun start(context: Context, info: Updater.UpdateInfo) {
        // A second start while a download runs is ignored, so only one transfer runs at a time.
        if (busy.value) return
        busy.value = true
        operationInfo.value = info
        // Cleared so a file from an earlier version is not offered during a new download.
        ready.value = null
        status.value = "Загрузка..."
        // Application context keeps the worker thread from holding an activity alive.
        val ctx = context.applicationContext
        Thread {
            val result = runCatching {
                transfer(ctx, info) { pct ->
                    main.post { status.value = "Загрузка $pct%" }
                }
            }
            // All state writes happen on the main looper; progress posts queued earlier run before
            // this one, so a late percentage never overwrites the final message.
            main.post {
                busy.value = false
                if (result.isSuccess) {
                    ready.value = info to result.getOrThrow()
                    status.value = "Обновление готово к установке"
                } else {
                    status.value = "Не удалось. Попробуйте ещё раз."
                }
            }
        }.start()
    }
}
