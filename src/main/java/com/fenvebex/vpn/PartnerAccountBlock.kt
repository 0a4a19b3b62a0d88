/*
 * Renders the partner section of an account screen with Jetpack Compose, along with the money
 * helpers it uses. PartnerAccountBlock picks an identity. PartnerAccountContent then creates a
 * PartnerAccountController for that invite, refreshes it, and passes its summary, terms state and
 * acceptance flags to PartnerAccountContentLambda inside a PremiumCard. It also owns the
 * confirmation dialog that submits a chosen operation through submitPartnerOperation. The internal
 * composables draw balances, a share link, the partner's own service and a payout form, and they
 * report actions through callbacks rather than calling the controller. Amounts travel as Long
 * minor units (hundredths of a ruble): partnerAmountMinor parses typed text into them and
 * partnerMoney formats them back.
 */
package com.fenvebex.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Callers can place this unconditionally; device takes no part except in the key, and onAction
 * defaults to a no-op.
 */
@Composable
fun PartnerAccountBlock(invite: String, device: String, onAction: () -> Unit = {}) {
    // Whitespace-only invites count as blank, and returning here means no controller or remembered
    // state is created for them.
    if (invite.isBlank()) return
    // Keyed by invite and device so each identity gets its own controller and state.
    key(invite, device) { PartnerAccountContent(invite, onAction) }
}

/**
 * All state here lives only as long as the enclosing key, so a new invite or device starts with a
 * fresh controller, closed dialog and default tab.
 */
@Composable
private fun PartnerAccountContent(invite: String, onAction: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered per invite and given the application context rather than the composition's
    // context; the caller's onAction is passed on as onCreditApplied.
    val controller = remember(invite) {
        PartnerAccountController(context.applicationContext, invite, onCreditApplied = onAction)
    }
    // showDetails starts collapsed and tab starts at "referrals"; this function only passes both
    // holders on to the card body.
    val showDetails = remember { mutableStateOf(false) }
    val tab = remember { mutableStateOf("referrals") }
    // The card body writes a chosen credit or payout into this state; the dialog below reads it.
    val confirmationState = remember { mutableStateOf<PartnerPendingOperation?>(null) }
    var confirmation by confirmationState
    // Calls refresh once per controller instance, so it runs again only when a new invite produces
    // a new remembered controller.
    LaunchedEffect(controller) { controller.refresh() }
    // Hides the whole block when the controller reports unavailable, unless controller.pending is
    // non-null, in which case the content still renders.
    if (controller.unavailable && controller.pending == null) return
    val summary = controller.summary
    val terms = summary?.terms
    // Keyed by the terms version, so this local acceptance flag resets to false whenever a
    // different version arrives; missing terms give the key null.
    val termsAccepted = remember(terms?.version) { mutableStateOf(false) }
    // Acceptance counts only when the summary's accepted version equals the current terms version;
    // with no terms, accepted is false whatever was accepted before.
    val accepted = terms != null && summary?.acceptedTermsVersion == terms.version
    val availableMinor = summary?.balances?.available
    // Both controller readiness and acceptance of the current terms are required, so a stale
    // acceptance disables the dialog's confirm button.
    val actionReady = controller.ready && accepted
    // Kind "credit" selects the subscription title and any other kind the payout title. Dismissing
    // or cancelling just clears the state. Confirming clears it first, which closes the dialog,
    // then launches submitPartnerOperation in the composition's scope, so that coroutine is
    // cancelled if this content leaves the composition.
    confirmation?.let { operation ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            title = {
                Text(if (operation.kind == "credit") "Продлить подписку Aegis?" else "Отправить заявку на выплату?")
            },
            text = { Text(operation.description) },
            confirmButton = {
                TextButton(
                    enabled = actionReady,
                    onClick = { confirmation = null; scope.launch { submitPartnerOperation(controller, operation) } }
                ) { Text("Подтвердить") }
            },
            dismissButton = { TextButton(onClick = { confirmation = null }) { Text("Отмена") } }
        )
    }
    Spacer(Modifier.height(24.dp))
    PremiumCard {
        // The mutable state holders themselves (termsAccepted, showDetails, tab,
        // confirmationState) are passed, not their values, so the card body can write back into
        // them.
        with(
            PartnerAccountContentLambda(
                controller, scope, summary, terms, actionReady, context, accepted, termsAccepted,
                availableMinor, invite, showDetails, tab, confirmationState,
            ),
        ) { invoke() }
    }
}

/**
 * Lays out five labelled balances two per row and, only when there is debt, a warning line below
 * them.
 */
@Composable
internal fun PartnerBalanceGrid(balances: PartnerBalances) {
    // chunked(2) turns the five pairs into rows of 2, 2 and 1 items, each cell weighted 1.
    listOf(
        "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e" to balances.available,
        "\u041e\u0436\u0438\u0434\u0430\u0435\u0442" to balances.pending,
        "\u0417\u0430\u0440\u0435\u0437\u0435\u0440\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043e" to balances.reserved,
        "\u0412\u044b\u043f\u043b\u0430\u0447\u0435\u043d\u043e" to balances.paid,
        "\u041d\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443" to balances.credited
    ).chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top) {
            row.forEach { (caption, value) ->
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(caption, color = appMuted, style = MaterialTheme.typography.bodySmall)
                    Text(partnerMoney(value), color = appText, style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold)
                }
            }
            // The last row has one cell, so a weighted spacer fills the second column and keeps
            // that cell at half width instead of stretching across.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
    }
    // Only a strictly positive debt is shown; zero or a negative value adds nothing.
    if (balances.debt > 0L) Text(
        "\u041a\u043e\u0440\u0440\u0435\u043a\u0442\u0438\u0440\u043e\u0432\u043a\u0430 \u043f\u043e\u0441\u043b\u0435 \u0432\u043e\u0437\u0432\u0440\u0430\u0442\u043e\u0432: ${partnerMoney(balances.debt)}",
        color = appWarning, style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Places two equal-width buttons side by side, with 12 dp of space above and below the row.
 */
@Composable
internal fun PartnerShareLink(context: Context, link: String) {
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        PremiumButton(
            "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f", {
                // Opens the system chooser with a plain-text send intent; any exception thrown
                // while starting it is caught and reported with a short toast instead of crashing
                // the screen.
                runCatching {
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, link),
                            "\u041f\u043e\u0434\u0435\u043b\u0438\u0442\u044c\u0441\u044f \u0441\u0441\u044b\u043b\u043a\u043e\u0439"
                        )
                    )
                }.onFailure {
                    Toast.makeText(
                        context,
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043c\u0435\u043d\u044e \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
            Modifier.weight(1f)
        )
        // Writes the link as the primary clip, then confirms with a short toast.
        PremiumButton(
            "\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c", {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("\u0421\u0441\u044b\u043b\u043a\u0430 Aegis", link)
                )
                Toast.makeText(
                    context,
                    "\u0421\u0441\u044b\u043b\u043a\u0430 \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0430",
                    Toast.LENGTH_SHORT
                ).show()
            },
            Modifier.weight(1f), secondary = true
        )
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * Shows a creation flow when summary.service is null, otherwise the existing service with a status
 * toggle. Every action goes out through request(path, JSON body, label); actionable gates the
 * buttons, and working only disables the text fields.
 */
@Composable
internal fun PartnerServiceSection(
    summary: PartnerSummary,
    actionable: Boolean,
    working: Boolean,
    request: (String, JSONObject, String) -> Unit
) {
    val context = LocalContext.current
    val service = summary.service
    // Draft text is kept only in this composition and is not cleared by this code after request is
    // called.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    if (service == null) {
        Text(
            "\u0421\u0432\u043e\u0439 \u0441\u0435\u0440\u0432\u0438\u0441 \u043d\u0430 \u043f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u0435 Aegis",
            color = appText, style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "\u0412\u044b \u0437\u0430\u0434\u0430\u0451\u0442\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0438 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0441\u0432\u043e\u0435\u0433\u043e \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u044f. \u0412\u0430\u0448\u0438 \u043a\u043b\u0438\u0435\u043d\u0442\u044b \u043e\u0444\u043e\u0440\u043c\u043b\u044f\u044e\u0442 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438 \u0432\u043d\u0443\u0442\u0440\u0438 Aegis; \u043f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u0430 \u043e\u0431\u0441\u043b\u0443\u0436\u0438\u0432\u0430\u0435\u0442 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435.",
            color = appMuted, style = MaterialTheme.typography.bodyMedium
        )
        // Creation is offered only when summary.mode is exactly "active"; any other value,
        // including unknown ones, shows only the notice.
        if (summary.mode != "active") {
            Spacer(Modifier.height(12.dp))
            Text(
                "\u0421\u0432\u043e\u0439 \u0441\u0435\u0440\u0432\u0438\u0441 \u043f\u043e\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u0434\u043b\u044f \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f. \u0417\u0434\u0435\u0441\u044c \u043f\u043e\u044f\u0432\u044f\u0442\u0441\u044f \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0432\u0430\u0448\u0435\u0433\u043e \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u043f\u0443\u0441\u043a\u0430 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b.",
                color = appMuted, style = MaterialTheme.typography.bodyMedium
            )
        } else {
            Spacer(Modifier.height(12.dp))
            // Input is cut to 60 characters here and to 240 for the description, so over-long
            // pastes are truncated rather than rejected.
            OutlinedTextField(
                name, { name = it.take(60) }, Modifier.fillMaxWidth(), enabled = !working,
                label = { AegisLabel() }, singleLine = true
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                description, { description = it.take(240) }, Modifier.fillMaxWidth(),
                enabled = !working, label = { AegisLabel() }, maxLines = 4, minLines = 2
            )
            Spacer(Modifier.height(12.dp))
            // Enabled only when actionable and the trimmed name has at least two characters; for
            // example " a " trims to "a" and keeps the button disabled.
            PremiumButton(
                "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0441\u0435\u0440\u0432\u0438\u0441", {
                    // Sends the trimmed name and description to "/service", and the same trimmed
                    // name is embedded in the label.
                    request(
                        "/service", JSONObject()
                    .put("name", name.trim())
                    .put("description", description.trim()),
                        "\u0421\u043e\u0437\u0434\u0430\u043d\u0438\u0435 \u0441\u0435\u0440\u0432\u0438\u0441\u0430 \u00ab${name.trim()}\u00bb"
                    )
                },
                Modifier.fillMaxWidth(), actionable && name.trim().length >= 2
            )
        }
    } else {
        Text(service.name, color = appText, style = MaterialTheme.typography.titleLarge)
        if (service.description.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(service.description, color = appMuted, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))
        // Only the status "active" selects the first tag; every other status, including unknown
        // ones, shows the second.
        QuietTag(
            if (service.status == "active")
                "\u041f\u0440\u043e\u0434\u0430\u0436\u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u044b"
            else "\u041f\u0440\u043e\u0434\u0430\u0436\u0438 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b"
        )
        Spacer(Modifier.height(12.dp))
        // Each offer is shown as a period label and a price; tariff "year" selects the first label
        // and every other value the second.
        service.offers.forEach { offer ->
            Text(
                "${if (offer.tariff == "year") "\u0413\u043e\u0434" else "\u041c\u0435\u0441\u044f\u0446"} \u00b7 ${partnerMoney(offer.price)}",
                color = appTextSoft, style = MaterialTheme.typography.bodyMedium
            )
        }
        // The share row appears only when service.url is non-blank.
        if (service.url.isNotBlank()) PartnerShareLink(context, service.url)
        PremiumButton(
            if (service.status == "active")
                "\u041f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u043e\u0434\u0430\u0436\u0438" else "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0440\u043e\u0434\u0430\u0436\u0438",
            {
                // "active" becomes "paused", and any other status, whether "paused" or unknown,
                // becomes "active"; the label follows the chosen next status.
                val nextStatus = if (service.status == "active") "paused" else "active"
                request(
                    "/service/status",
                    JSONObject().put("service_id", service.id).put("status", nextStatus),
                    if (nextStatus == "paused")
                        "\u041f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043f\u0440\u043e\u0434\u0430\u0436 \u0432\u0430\u0448\u0435\u0433\u043e \u0441\u0435\u0440\u0432\u0438\u0441\u0430"
                    else "\u041e\u0442\u043a\u0440\u044b\u0442\u0438\u0435 \u043f\u0440\u043e\u0434\u0430\u0436 \u0432\u0430\u0448\u0435\u0433\u043e \u0441\u0435\u0440\u0432\u0438\u0441\u0430"
                )
            },
            Modifier.fillMaxWidth(), actionable, true
        )
    }
}

/**
 * Collects a network, amount and wallet, and calls onSubmit(minor amount, network, trimmed wallet)
 * only when every check below passes.
 */
@Composable
internal fun PartnerPayoutForm(
    terms: PartnerTerms,
    available: Long,
    actionable: Boolean,
    onSubmit: (Long, String, String) -> Unit
) {
    var amount by remember { mutableStateOf("") }
    var wallet by remember { mutableStateOf("") }
    // Keyed by the network list, so a changed list resets the selection to its first entry; an
    // empty list yields "", which keeps the form from being ready.
    var network by remember(terms.payoutNetworks) {
        mutableStateOf(terms.payoutNetworks.firstOrNull().orEmpty())
    }
    // Recomputed from the raw text on every recomposition; it is null whenever the text is not a
    // valid amount.
    val minor = partnerAmountMinor(amount)
    Text(
        "\u0417\u0430\u044f\u0432\u043a\u0430 \u043d\u0430 \u0432\u044b\u043f\u043b\u0430\u0442\u0443",
        color = appText, style = MaterialTheme.typography.titleMedium
    )
    Spacer(Modifier.height(8.dp))
    Text(
        "\u041c\u0438\u043d\u0438\u043c\u0443\u043c ${partnerMoney(terms.payoutMinimum)}. \u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u0443\u044e \u0441\u0435\u0442\u044c \u0438 \u0430\u0434\u0440\u0435\u0441 \u0441\u0432\u043e\u0435\u0433\u043e \u043a\u043e\u0448\u0435\u043b\u044c\u043a\u0430.",
        color = appMuted, style = MaterialTheme.typography.bodyMedium
    )
    Spacer(Modifier.height(12.dp))
    // Draws one button per network; the selected one uses the primary style and the rest the
    // secondary style, so selection is shown only by style.
    terms.payoutNetworks.forEach { option ->
        PremiumButton(
            option, { network = option }, Modifier.fillMaxWidth(),
            enabled = actionable, secondary = network != option
        )
        Spacer(Modifier.height(8.dp))
    }
    // Amount text is capped at 16 characters; the decimal keyboard is only a hint, so
    // partnerAmountMinor still does all validation.
    OutlinedTextField(
        amount, { amount = it.take(16) }, Modifier.fillMaxWidth(), enabled = actionable,
        label = { AegisLabel() },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Decimal
        ), singleLine = true
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        wallet, { wallet = it.take(180) }, Modifier.fillMaxWidth(), enabled = actionable,
        label = { AegisLabel() }, maxLines = 3, minLines = 2
    )
    Spacer(Modifier.height(12.dp))
    val trimmedWallet = wallet.trim()
    // Requires actionable, a parsed amount above zero, at least terms.payoutMinimum and at most
    // available, a chosen network, a trimmed wallet of at least 20 characters, and no control
    // characters anywhere in the untrimmed text. Example: with a minimum of 100000 and 250000
    // available, "1500,00" gives 150000 and passes, while "3000" gives 300000 and fails.
    val ready = actionable && minor != null && minor > 0L && minor >= terms.payoutMinimum &&
        minor <= available && network.isNotEmpty() && trimmedWallet.length >= 20 &&
        wallet.none(Char::isISOControl)
    // ready is passed as the button's enabled flag; the click still checks minor for null before
    // calling onSubmit.
    PremiumButton(
        "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443",
        { minor?.let { onSubmit(it, network, trimmedWallet) } }, Modifier.fillMaxWidth(), ready
    )
}

/**
 * Converts a typed ruble amount into minor units. It returns null unless the text is a plain
 * decimal with 1–12 integer digits and at most 2 fraction digits.
 */
fun partnerAmountMinor(value: String): Long? {
    // Accepts a comma as the decimal separator, so " 12,5 " becomes "12.5".
    val normalized = value.trim().replace(',', '.')
    // Signs, inner spaces, grouping, exponents and a third decimal all fail, as in "1.234" or
    // "-5"; empty input fails too.
    if (!Regex("[0-9]{1,12}(\\.[0-9]{1,2})?").matches(normalized)) return null
    // Moving the point two places turns "12.5" into 1250 and "7" into 700. The largest matching
    // value, 999999999999.99, becomes 99999999999999, which fits in a Long.
    return runCatching { BigDecimal(normalized).movePointRight(2).longValueExact() }.getOrNull()
}

/**
 * Treats minor as hundredths, so 123450 formats as 1234.50 in Russian-locale style with ruble
 * currency. A new formatter is built on each call.
 */
fun partnerMoney(minor: Long): String =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("ru-RU")).apply {
        currency = Currency.getInstance("RUB")
    }.format(BigDecimal.valueOf(minor, 2))

/**
 * Reads the argument as hundredths of a percent: 1250 gives "12,5%", 5 gives "0,05%", and 1000
 * gives "10%". toPlainString is what turns the "1E+1" left by stripTrailingZeros back into "10".
 */
internal fun partnerPercent(basisPoints: Int): String =
    BigDecimal.valueOf(basisPoints.toLong(), 2).stripTrailingZeros().toPlainString()
        .replace('.', ',') + "%"
