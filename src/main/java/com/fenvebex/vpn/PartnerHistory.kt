package com.fenvebex.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PartnerHistory(invite: String, operationState: String) {
    // The client is created once per composition and is not rebuilt when invite changes; invite is
    // passed on each call instead.
    val client = remember { PartnerClient() }
    val scope = rememberCoroutineScope()
    // All history state is keyed on invite, so switching invite drops the old lists, errors and
    // expanded flags instead of showing another account's data.
    var sales by remember(invite) { mutableStateOf<List<PartnerSale>?>(null) }
    var payouts by remember(invite) { mutableStateOf<List<PartnerPayout>?>(null) }
    var loading by remember(invite) { mutableStateOf(false) }
    var error by remember(invite) { mutableStateOf<String?>(null) }
    var showAll by remember(invite) { mutableStateOf(false) }
    var showAllPayouts by remember(invite) { mutableStateOf(false) }

    suspend fun refresh() {
        // Guards against overlapping loads: the button and the effect can both call refresh, and
        // the second call returns at once while one is running.
        if (loading) return
        loading = true
        error = null
        try {
            // Both lists load in parallel and are applied only once both have arrived.
            val history = coroutineScope {
                val nextSales = async(Dispatchers.IO) { client.sales(invite) }
                val nextPayouts = async(Dispatchers.IO) { client.payouts(invite) }
                nextSales.await() to nextPayouts.await()
            }
            // Lists are assigned only after both requests succeed; if either fails, the previous
            // lists stay on screen next to the error.
            sales = history.first
            payouts = history.second
        } catch (expected: CancellationException) {
            throw expected
        } catch (cause: Exception) {
            // Only a PartnerFailure's message reaches the user; any other exception, or a
            // PartnerFailure with a null message, shows the generic retry text.
            error = (cause as? PartnerFailure)?.message
                ?: "Не удалось обновить историю. Попробуйте ещё раз."
        } finally {
            loading = false
        }
    }

    // Re-runs whenever invite or operationState changes, so a finished operation reloads both
    // lists; a change cancels the running load, and the CancellationException rethrow below keeps
    // that from showing as an error. The cancelled load may still sit in its blocking calls with
    // loading set; it applies nothing, so the new load does not wait for it.
    LaunchedEffect(invite, operationState) { loading = false; refresh() }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            "Общая история аккаунта",
            style = MaterialTheme.typography.titleMedium,
            color = appText
        )
        // Disabled while loading, matching the early return in refresh.
        TextButton(onClick = { scope.launch { refresh() } }, enabled = !loading) {
            Text(if (loading) "Обновляем…" else "Обновить")
        }
    }
    error?.let { message ->
        Text(
            message,
            color = appWarning,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
    }
    // A null list means nothing has loaded yet and the section is hidden; an empty list shows the
    // "no orders" text.
    sales?.let { rows ->
        Text(
            "Все заказы клиентов",
            color = appTextSoft,
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(Modifier.height(8.dp))
        if (rows.isEmpty()) {
            Text(
                "Заказов пока нет.",
                color = appMuted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Collapsed view shows the first 5 rows in list order; with 12 rows the toggle reads
        // "Показать 12 заказов".
        val visibleSales = if (showAll) rows else rows.take(5)
        visibleSales.forEach { sale ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "${when (sale.kind) { "referral" -> "Приглашение"; "service" -> "Свой сервис"; else -> "Заказ" }} · ${when (sale.tariff) { "month" -> "месяц"; "year" -> "год"; else -> "подписка" }} · ${partnerMoney(sale.amount)}",
                    color = appText,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "${when (sale.status) { "pending" -> "Вознаграждение ожидает разблокировки"; "available" -> "Вознаграждение начислено"; "prepared" -> "Ожидает оплаты"; "refunded" -> "Возврат · начисление отменено"; else -> "Статус уточняется" }} · ${partnerDate(sale.createdAt)}",
                    color = appMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                // The reward line is shown only for statuses where a reward exists; prepared,
                // refunded and unknown statuses omit it.
                if (sale.status == "available" || sale.status == "pending") {
                    Text(
                        "Вознаграждение ${partnerMoney(sale.reward)}",
                        color = appTextSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        // The toggle appears only when rows exceed the collapsed limit, so with exactly 5 rows
        // there is nothing to expand.
        if (rows.size > 5) {
            TextButton(
                onClick = { showAll = !showAll }
            ) {
                Text(if (showAll) "Свернуть заказы" else "Показать ${rows.size} заказов")
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    payouts?.let { rows ->
        Text(
            "Общие заявки на выплату",
            color = appTextSoft,
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(Modifier.height(8.dp))
        if (rows.isEmpty()) {
            Text(
                "Заявок пока нет.",
                color = appMuted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        val visiblePayouts = if (showAllPayouts) rows else rows.take(5)
        visiblePayouts.forEach { payout ->
            Text(
                "${partnerMoney(payout.amount)} · ${payout.network}",
                color = appText,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                "${when (payout.status) { "paid" -> "Выплачено"; "processing" -> "Обрабатывается"; "pending" -> "Заявка принята"; "failed" -> "Выплата не выполнена"; "canceled" -> "Заявка отменена"; else -> "Статус уточняется" }} · ${partnerDate(payout.createdAt)}",
                color = if (payout.status == "paid") appSuccess else appMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                payout.addressMasked,
                color = appMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(16.dp))
        }
        if (rows.size > 5) {
            TextButton(
                onClick = { showAllPayouts = !showAllPayouts }
            ) {
                Text(if (showAllPayouts) "Свернуть заявки" else "Показать ${rows.size} заявок")
            }
        }
    }
}

/**
 * Expects an ISO-8601 instant such as "2024-03-05T10:00:00Z" and renders it in the device time
 * zone with Russian month names; any parse failure falls back to a placeholder instead of
 * throwing.
 */
private fun partnerDate(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("ru-RU"))
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrDefault("дата уточняется")
