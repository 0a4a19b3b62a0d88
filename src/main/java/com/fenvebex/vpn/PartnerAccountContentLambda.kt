/*
 * Draws the body of the partner account card inside a caller's Column, driven by a
 * PartnerAccountController and by state holders that the caller owns. Taps on the two section
 * buttons write `section` and `expanded` into those holders, which makes the caller recompose and
 * show or hide the detailed sections. Refresh, check, retry, service, and accept-terms actions
 * launch suspend functions in `scope`. The credit and payout actions never launch a request here;
 * they only put a PartnerPendingOperation into `confirmationDelegate`. Everything below the
 * pending-operation block is drawn only when the card is expanded and both `summary` and `terms`
 * are loaded.
 */
package com.fenvebex.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds immutable snapshots such as `summary`, `terms`, `accepted` and `available`, plus
 * MutableState holders that clicks write back into. `accepted` marks terms that are already
 * accepted, while `acceptsTermsDelegate` only backs the checkbox. A null `available` counts as
 * zero wherever an amount is compared or passed on.
 */
internal class PartnerAccountContentLambda(
    private val controller: PartnerAccountController,
    private val scope: CoroutineScope,
    private val summary: PartnerSummary?,
    private val terms: PartnerTerms?,
    private val actionable: Boolean,
    private val context: Context,
    private val accepted: Boolean,
    private val acceptsTermsDelegate: MutableState<Boolean>,
    private val available: Long?,
    private val invite: String,
    private val expandedDelegate: MutableState<Boolean>,
    private val sectionDelegate: MutableState<String>,
    private val confirmationDelegate: MutableState<PartnerPendingOperation?>,
) {
    /**
     * The delegated properties read and write the caller's MutableState through the imported
     * getValue/setValue, so `expanded = false` updates the shared state and triggers recomposition
     * rather than changing a local copy.
     */
    private var expanded by expandedDelegate
    private var section by sectionDelegate

    /**
     * Declared as an operator extension on ColumnScope, so the caller can invoke an instance
     * directly inside a Column and the content lays out in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AThinkingOrb(
                    state = when {
                        // The branch order sets precedence: when loading or working is true, the
                        // orb shows WORKING even if `problem` is also true, and SUCCESS shows only
                        // when neither of the first two branches matched.
                        controller.loading || controller.working -> AThinkingState.WORKING
                        controller.problem -> AThinkingState.ERROR
                        controller.operationState == "confirmed" ->
                            AThinkingState.SUCCESS
                        else -> AThinkingState.REST
                    },
                    modifier = Modifier.size(36.dp),
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text("Возможности аккаунта", color = appText, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Два отдельных способа участвовать в Aegis",
                        color = appMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The collapse button appears only while expanded, and the two section buttons
                // below are the only way this code sets `expanded` to true.
                if (expanded) {
                    TextButton(
                            onClick = { expanded = false },
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { Text("Свернуть возможности") }
                }
            }
        Spacer(Modifier.height(16.dp))
        // One tap both picks the section and expands the card, so the tapped button opens its
        // section even when the card was collapsed on the other section.
        val openReferrals = {
                section = "referrals"
                expanded = true
            }
        // `selected` and `filled` are opposites for each button. For example, with section
        // "referrals" and expanded true, this button is selected and drawn unfilled while the
        // service button stays filled. Once collapsed, both buttons are filled and neither is
        // selected.
        val referralsSelected = section == "referrals" && expanded
        PremiumButton(
                "Пригласить друзей",
                openReferrals,
                Modifier
                    .fillMaxWidth()
                    .semantics {
                        this@semantics.selected = referralsSelected
                    },
                filled = section != "referrals" || !expanded,
            )
        Spacer(Modifier.height(6.dp))
        Text(
                "Поделитесь личной ссылкой на Aegis со знакомыми.",
                color = appMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        Spacer(Modifier.height(16.dp))
        val openService = {
                section = "service"
                expanded = true
            }
        val serviceSelected = section == "service" && expanded
        PremiumButton(
                "Свой сервис",
                openService,
                Modifier
                    .fillMaxWidth()
                    .semantics {
                        this@semantics.selected = serviceSelected
                    },
                filled = section != "service" || !expanded,
            )
        Spacer(Modifier.height(6.dp))
        Text(
                "Создайте предложение с вашим названием для своих клиентов.",
                color = appMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        // A polite live region makes accessibility services announce new controller messages
        // without interrupting speech. The warning colour follows `problem`, not the message text.
        if (controller.message != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                    text = controller.message.orEmpty(),
                    color = if (controller.problem) appWarning else appTextSoft,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier =
                        Modifier.semantics {
                            liveRegion = LiveRegionMode.Polite
                        },
                )
        }
        // Refresh is offered on error even when the card is collapsed. It is disabled while
        // loading or working, so this button cannot start a second refresh over a running one.
        if (controller.problem || expanded) {
            Spacer(Modifier.height(8.dp))
            TextButton(
                    onClick = { scope.launch { refresh(controller) } },
                    enabled = !controller.loading && !controller.working,
                ) {
                    Text(if (controller.loading) "Проверяем состояние…" else "Обновить")
                }
        }
        // Reading `pending` into a local val lets the compiler smart-cast it to non-null for the
        // block below.
        val pending = controller.pending
        if (pending != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                    pending.description,
                    color = appTextSoft,
                    style = MaterialTheme.typography.bodyMedium,
                )
            PremiumButton(
                    if (controller.working) "Проверяем…"
                    else "Проверить результат",
                    { scope.launch { checkNow(controller) } },
                    Modifier.fillMaxWidth(),
                    enabled = !controller.working && !controller.loading,
                    filled = true,
                )
            // Retry needs both a "not_found" operation state and an "active" summary mode. A null
            // summary makes the comparison false and hides the button.
            if (controller.operationState == "not_found" && summary?.mode == "active") {
                Spacer(Modifier.height(8.dp))
                PremiumButton(
                        "Повторить тот же запрос",
                        { scope.launch { retryUnaccepted(controller) } },
                        Modifier.fillMaxWidth(),
                        enabled = !controller.working && !controller.loading,
                        filled = true,
                    )
            }
        }
        // The detailed sections need an expanded card and loaded summary and terms.
        if (!expanded || summary == null || terms == null) return
        Spacer(Modifier.height(16.dp))
        // A "read_only" mode adds a notice above either section but does not disable anything by
        // itself; the buttons use `actionable` and `controller.ready`.
        if (summary.mode == "read_only") {
            Text(
                    "Этот раздел доступен для просмотра. Новые заявки и изменения пока недоступны.",
                    color = appMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            Spacer(Modifier.height(16.dp))
        }
        if (section == "referrals") {
            Text("Пригласить друзей", color = appText, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                    "Друзья получают доступ Aegis по вашей личной ссылке. Вознаграждение зависит от подтверждённых оплат и действующих условий.",
                    color = appMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            Spacer(Modifier.height(12.dp))
        }
        // Without a referral, the message depends on mode: "active" says the link appears after
        // accepting terms, and any other mode says invitations are not running.
        if (section == "referrals") {
            val referral = summary.referral
            if (referral == null) {
                Text(
                        if (summary.mode == "active")
                            "Личная ссылка появится после принятия условий приглашений."
                        else
                            "Приглашения пока не запущены. Личная ссылка сейчас недоступна.",
                        color = appMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
            } else {
                Text(
                        "${partnerPercent(referral.shareBps)} от подтверждённых оплат по вашей ссылке",
                        color = appText,
                        style = MaterialTheme.typography.titleMedium,
                    )
                Spacer(Modifier.height(8.dp))
                Text(
                        "Начисление доступно после срока ожидания: ${terms.holdDays} дн. Возврат оплаты отменяет вознаграждение.",
                        color = appMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                // The share link is drawn only when a referral exists, using its URL and the
                // context for sharing.
                PartnerShareLink(context, referral.url)
            }
        } else {
                // Any `section` value other than "referrals" lands here. The callback captures the
                // current `terms` and launches submitServiceOperation with the path, payload and
                // description the section supplies.
                PartnerServiceSection(summary, actionable, controller.working) { path, payload, description ->
                    scope.launch {
                        submitServiceOperation(controller, path, payload, terms, description)
                    }
                }
        }
        Spacer(Modifier.height(24.dp))
        HorizontalDivider(color = appBorder)
        Spacer(Modifier.height(20.dp))
        Text("Общий баланс аккаунта", color = appText, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
                "Здесь учитываются начисления за приглашения и продажи своего сервиса.",
                color = appMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        Spacer(Modifier.height(12.dp))
        // The balance grid is skipped when balances are null, but the paid-sales and customer
        // counts are always shown.
        if (summary.balances != null) {
            PartnerBalanceGrid(summary.balances)
        }
        Text(
                "Всего в аккаунте: ${summary.paidSales} оплаченных заказов · ${summary.customers} клиентов",
                color = appMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        Spacer(Modifier.height(20.dp))
        Text(
                if (section == "referrals") "Условия приглашений" else "Условия своего сервиса",
                color = appText,
                style = MaterialTheme.typography.titleMedium,
            )
        Spacer(Modifier.height(8.dp))
        Text("Версия ${terms.version}", color = appMuted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        // A blank URL hides the link. runCatching turns a failed startActivity, such as when no
        // app can handle the URI, into a short toast instead of a crash.
        if (terms.url.isNotBlank()) {
            TextButton(
                    onClick = {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(terms.url)))
                        }.onFailure {
                            Toast.makeText(context, "Не удалось открыть условия", Toast.LENGTH_SHORT).show()
                        }
                    }
                ) { Text("Подробно об условиях") }
        }
        Text(
                buildString {
                    // The version "disabled" replaces the share, hold and payout-minimum figures
                    // with a notice. The closing general paragraph is appended in both cases.
                    if (terms.version == "disabled") {
                        append("Экономические условия ещё не утверждены. Начисления и новые операции пока недоступны. ")
                    } else {
                        if (section == "referrals") {
                            append("За приглашения: ${partnerPercent(terms.referralShareBps)}. ")
                        } else {
                            append("За продажи своего сервиса: ${partnerPercent(terms.partnerShareBps)}. ")
                        }
                        append("Ожидание: ${terms.holdDays} дн. Минимум выплаты: ${partnerMoney(terms.payoutMinimum)}. ")
                    }
                    append("Вознаграждение начисляется за оплаченные услуги клиентам. Баланс учитывается в рублях; заявка на выплату требует обработки оператором. Продление оплачивает подписку вашего текущего аккаунта Aegis.")
                },
                color = appMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        // There are three outcomes: already accepted shows a tag, "active" mode shows the checkbox
        // and accept button, and any other mode shows only an explanation.
        if (accepted) {
            Spacer(Modifier.height(8.dp))
            QuietTag("Условия приняты", appSuccess)
        } else if (summary.mode == "active") {
            // The whole row is toggleable with a 48dp minimum height, and the Checkbox gets a null
            // handler, so a tap anywhere on the row toggles it. The merged semantics expose the
            // row as one checkbox node.
            Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = acceptsTermsDelegate.value,
                            onValueChange = { acceptsTermsDelegate.value = it },
                            enabled = controller.ready,
                            role = Role.Checkbox,
                        )
                        .semantics(mergeDescendants = true) {},
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(acceptsTermsDelegate.value, null, enabled = controller.ready)
                    Text(
                            "Принимаю показанные условия программы",
                            Modifier.weight(1f),
                            color = appTextSoft,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                }
            // Accepting needs both a ready controller and a ticked box; unticking the box disables
            // the button again.
            PremiumButton(
                    "Принять условия",
                    { scope.launch { acceptTerms(controller, terms) } },
                    Modifier.fillMaxWidth(),
                    enabled = controller.ready && acceptsTermsDelegate.value,
                )
        } else {
            Text(
                    "Принятие условий станет доступно после запуска программы.",
                    color = appMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
        }
        Spacer(Modifier.height(24.dp))
        Text("Использовать вознаграждение", color = appText, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        // Each choice is destructured into tariff, title, amount and days. A button is enabled
        // only if actionable, the amount is positive and the available balance (null taken as 0)
        // covers it. For example, with available 50000, a month amount of 29900 is enabled and a
        // year amount of 299000 is disabled.
        if (terms.creditsEnabled) {
            listOf(
                    CreditChoice("month", "Месяц", terms.creditMonth, terms.monthDays),
                    CreditChoice("year", "Год", terms.creditYear, terms.yearDays),
                ).forEach { (tariff, title, amount, days) ->
                    PremiumButton(
                            "$title Aegis · ${partnerMoney(amount)}",
                            {
                                // Tapping only records a "credit" operation for "/credit", with
                                // the tariff, the terms version and the shown amount as
                                // `expected_amount_minor`, along with a description quoting the
                                // amount and the extra days.
                                confirmationDelegate.value = PartnerPendingOperation.create("credit", "/credit", JSONObject().put("tariff", tariff).put("terms_version", terms.version).put("expected_amount_minor", amount), "С доступного баланса спишется ${partnerMoney(amount)}. Ваш текущий аккаунт получит ещё $days дн. доступа.")
                            },
                            Modifier.fillMaxWidth(),
                            enabled = actionable && amount > 0 && (available ?: 0L) >= amount,
                            filled = true,
                        )
                    Spacer(Modifier.height(8.dp))
                }
        } else {
            Text(
                    "Продление за счёт баланса пока недоступно.",
                    color = appMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
        }
        Spacer(Modifier.height(16.dp))
        // The form receives the balance with null read as 0. Its callback records a "payout"
        // operation for "/payouts" whose payload carries the amount, network, address and terms
        // version, and whose description repeats them for the user to confirm.
        if (terms.payoutsEnabled) {
            PartnerPayoutForm(
                    terms = terms,
                    available = available ?: 0L,
                    actionable = actionable,
                ) { amount, network, address ->
                    confirmationDelegate.value = PartnerPendingOperation.create(
                        kind = "payout",
                        path = "/payouts",
                        payload = JSONObject()
                            .put("amount_minor", amount)
                            .put("network", network)
                            .put("address", address)
                            .put("terms_version", terms.version),
                        description = "Заявка на ${partnerMoney(amount)}. Сеть: $network. Адрес: $address. Средства будут зарезервированы до обработки заявки.",
                    )
                }
        } else {
            Text(
                    "Выплаты пока недоступны. Доступность появится здесь после подключения расчётов.",
                    color = appMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
        }
        Spacer(Modifier.height(24.dp))
        HorizontalDivider(color = appBorder)
        Spacer(Modifier.height(20.dp))
        // History sits at the very end and only appears in the expanded, fully loaded state,
        // because the early return above skips it otherwise.
        PartnerHistory(invite, controller.operationState)
    }
}
