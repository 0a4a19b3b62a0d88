/*
 * Drives a partner-account screen by loading a summary and any locally saved pending operation,
 * submitting operations and checking their server status by key. The fields are Compose state with
 * private setters, so the UI can observe but not change them. An operation is saved locally before
 * it is sent, so a failed call or a restart leaves a record that refresh, checkResult or
 * retryUnaccepted can resolve later. reconcile is the only place that clears that record, and it
 * does so only for a "confirmed" or "failed" status whose kind is empty or matches. Cancellation
 * is always rethrown; other exceptions go to showFailure.
 */
package com.fenvebex.vpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PartnerAccountController(
    private val context: Context,
    private val code: String,
    private val client: PartnerClient = PartnerClient(),
    private val onCreditApplied: () -> Unit = {},
) {
    var summary by mutableStateOf<PartnerSummary?>(null)
        private set
    var loading by mutableStateOf(true)
        private set
    var working by mutableStateOf(false)
        private set
    var unavailable by mutableStateOf(false)
        private set
    var pending by mutableStateOf<PartnerPendingOperation?>(null)
        private set
    var operationState by mutableStateOf("")
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var problem by mutableStateOf(false)
        private set
    // New operations are allowed only while idle, error-free, in "active" mode and with no
    // unresolved operation.
    val ready get() = !loading && !working && !problem && pending == null && summary?.mode == "active"

    // This is a separate guard because loading starts as true, so a check on loading would block
    // the first refresh.
    private var refreshing = false

    suspend fun refresh() {
        if (working || refreshing) return
        refreshing = true
        loading = true
        try {
            // The pending operation is read before the summary, so one left from an earlier
            // session is reconciled below.
            pending = withContext(Dispatchers.IO) { PartnerOperations.read(context, code) }
            summary = withContext(Dispatchers.IO) { client.summary(code) }
            // Only an explicit false sets this flag; a null summary or null enabled leaves it
            // false.
            unavailable = summary?.enabled == false
            problem = false
            message = null
            if (pending != null) reconcile()
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            showFailure(failure)
        } finally {
            loading = false
            refreshing = false
        }
    }

    suspend fun submit(operation: PartnerPendingOperation) {
        if (!ready) return
        working = true
        message = null
        try {
            // The operation is persisted before perform, so its key survives if perform throws or
            // the process dies mid-request.
            withContext(Dispatchers.IO) { PartnerOperations.save(context, code, operation) }
            pending = operation
            operationState = "pending"
            withContext(Dispatchers.IO) { client.perform(code, operation) }
            reconcile()
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            showFailure(failure)
            // The request may have reached the service even though the call failed, so its status
            // is checked by key; a second failure is ignored here.
            if (pending != null) {
                // Best effort: the original failure stays shown if this check fails too.
                try {
                    reconcile()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                }
            }
        } finally {
            working = false
        }
    }

    suspend fun checkResult() {
        if (working || loading || pending == null) return
        working = true
        try {
            reconcile()
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            showFailure(failure)
        } finally {
            working = false
        }
    }

    suspend fun retryUnaccepted() {
        // A resend is allowed only after the service reported the key as not found, and it reuses
        // the same operation and key.
        if (working || loading || operationState != "not_found" || summary?.mode != "active") return
        val operation = pending ?: return
        working = true
        try {
            val status = withContext(Dispatchers.IO) { client.operation(code, operation.key) }
            // The status is queried again first, so an operation that the service recorded in the
            // meantime is not sent twice.
            if (status.status != "not_found") {
                reconcile()
            } else {
                withContext(Dispatchers.IO) { client.perform(code, operation) }
                reconcile()
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: Exception) {
            showFailure(failure)
        } finally {
            working = false
        }
    }

    private suspend fun reconcile() {
        val operation = pending ?: return
        val status = withContext(Dispatchers.IO) { client.operation(code, operation.key) }
        operationState = status.status
        // For "pending" and "not_found" the saved operation is kept. Any unrecognised status
        // returns after only updating operationState.
        when (status.status) {
            "pending" -> {
                problem = false
                message = "Операция обрабатывается. Проверьте результат позже."
                return
            }
            "not_found" -> {
                problem = false
                message = "Сервис пока не подтвердил операцию. Можно проверить результат или повторить тот же запрос."
                return
            }
            "confirmed", "failed" -> Unit
            else -> return
        }
        // A mismatch throws before clearing, so the operation stays saved and pending.
        if (status.kind.isNotEmpty() && status.kind != operation.kind) {
            throw PartnerFailure(
                PartnerFailureKind.PROTOCOL,
                "Не удалось подтвердить принадлежность операции.",
            )
        }
        withContext(Dispatchers.IO) { PartnerOperations.clearConfirmed(context, code, operation) }
        pending = null
        problem = false
        message = if (status.status == "failed") {
            if (status.error.isNotBlank()) {
                client.operationFailureMessage(status.error)
            } else {
                "Операция не выполнена. Проверьте условия и данные."
            }
        } else {
            when (operation.kind) {
            "credit" -> "Подписка Aegis продлена за счёт вашего баланса."
            "terms" -> "Условия приняты."
            "payout" -> "Заявка на выплату принята. Статус появится после обработки."
            else -> "Изменения сервиса сохранены."
            }
        }
        // The callback runs only for a confirmed credit and not for a failed one.
        if (status.status == "confirmed" && operation.kind == "credit") onCreditApplied()
        try {
            summary = withContext(Dispatchers.IO) { client.summary(code) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // The operation is already cleared at this point, so setting problem keeps ready false
            // until a refresh succeeds.
            problem = true
            message = "$message Данные баланса пока не обновились. Обновите их перед следующей операцией."
        }
    }

    private fun showFailure(failure: Exception) {
        problem = true
        if (failure is PartnerFailure) {
            // Unavailable is set only when nothing has loaded and nothing is pending, for example
            // when the first refresh fails with UNAVAILABLE. Every other failure clears the flag.
            unavailable =
                failure.kind == PartnerFailureKind.UNAVAILABLE &&
                    summary == null &&
                    pending == null
            message = failure.message
        } else {
            // Non-partner exceptions, such as errors from local storage, get a generic message
            // instead of their own text.
            message = "Не удалось безопасно сохранить или прочитать операцию. Попробуйте обновить данные."
        }
    }
}
