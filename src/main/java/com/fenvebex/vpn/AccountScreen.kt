/*
 * Builds the account page from per-invite state. A coroutine keyed on the invite and a credit
 * counter hands the subscription, device list, rename revision and load status holders to
 * pollAccount, and the column reads them back. Local edits write into the same holders: a rename
 * saves on the IO dispatcher and patches the device list in place, and a finished e-mail link
 * rereads the stored address. Logout reaches onReset only through a confirmation dialog.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The phone's account page: access, devices, e-mail login, partner program, support and logout. */
@Composable
internal fun AccountScreen(
    invite: String,
    profiles: List<Profile>,
    subscription: BootstrapClient.Subscription,
    onSupport: () -> Unit,
    onReset: () -> Unit,
) {
    val context = LocalContext.current
    // Only a MainActivity context can open renewal; any other context makes the button do nothing.
    // The trailing Unit gives the lambda a () -> Unit type whatever openRenew returns.
    val onRenew = { (context as? MainActivity)?.openRenew(); Unit }
    // Per-invite state, so another account never shows this one's devices or e-mail.
    val sub = remember(invite) { mutableStateOf(subscription) }
    val devices = remember(invite) { mutableStateOf<List<BootstrapClient.DeviceInfo>>(emptyList()) }
    val nameRevision = remember(invite) { mutableStateOf(0L) }
    val status = remember(invite) { mutableStateOf(AccountState.LOADING) }
    // Read from storage once per invite, and reread only when the linking dialog closes.
    val boundEmail = remember(invite) { mutableStateOf(ProfileStore.boundEmail(context, invite)) }
    var linking by remember(invite) { mutableStateOf(false) }
    val renameDevice = remember { mutableStateOf<BootstrapClient.DeviceInfo?>(null) }
    var confirmLogout by remember { mutableStateOf(false) }
    val ownDevice = remember(invite) { ProfileStore.deviceId(context).orEmpty() }
    // A confirmed partner credit restarts the poll, so the new term shows at once.
    val credits = remember(invite) { mutableStateOf(0) }
    // Compose cancels the running poll and starts a new one whenever the invite or the credit
    // counter changes. The same state holders are passed each time, so results land in this
    // screen's state.
    LaunchedEffect(invite, credits.value) { pollAccount(invite, sub, nameRevision, devices, status) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title order: the stored e-mail first, then a linked label when the server reports a
        // link, else the default title. A null report counts as not linked.
        Text(
            boundEmail.value ?: if (sub.value.emailLinked == true) "Вход по почте подключён" else "Мой аккаунт",
            color = appText,
            style = MaterialTheme.typography.titleLarge,
        )
        Text("Локаций в доступе: ${Locations.group(profiles).size}", color = appMuted)
        when {
            sub.value.adminAccess -> AdminAccessCard(sub.value)
            sub.value.trial != null -> TrialTrafficCard(sub.value, onRenew, details = true)
            else -> {
                // Status strings map to texts. "active" or "expiring" with daysLeft 5 shows five
                // days left, "expired" shows that access ended, "none" shows unlimited access, and
                // any other value shows that the term is unavailable.
                Text(
                    when (sub.value.status) {
                        "expiring", "active" -> "Подписка: осталось ${sub.value.daysLeft} дн."
                        "expired" -> "Доступ закончился"
                        "none" -> "Бессрочный доступ"
                        else -> "Срок подписки пока недоступен"
                    },
                    color = appTextSoft,
                )
                PremiumButton("Продлить подписку", onRenew, Modifier.fillMaxWidth())
            }
        }
        // Shown only when the server says e-mail login is not linked; unknown hides it.
        if (sub.value.emailLinked == false && boundEmail.value == null) {
            PremiumButton("Привязать почту", { linking = true }, Modifier.fillMaxWidth(), secondary = true)
            // The card scrolls itself, so it opens in a dialog rather than inside this column.
            if (linking) Dialog({ linking = false }) {
                // The card gets no message and a no-op activation, and here only links e-mail for
                // this invite. Rereading the stored address on back makes a successful link hide
                // this whole block.
                OnboardingCard(null, {}, prefill = invite, onBack = {
                    boundEmail.value = ProfileStore.boundEmail(context, invite)
                    linking = false
                })
            }
        }
        PremiumCard {
            Text("Устройства", color = appText, style = MaterialTheme.typography.titleMedium)
            // The banner only describes the load state. The list below is drawn in every state, so
            // offline still shows the last devices.
            when (status.value) {
                AccountState.LOADING -> Text("Обновляем устройства…", color = appMuted)
                AccountState.OFFLINE -> Text("Нет связи с сервером, покажем последний список.", color = appWarning)
                AccountState.INVALID -> Text("Код доступа больше не действует.", color = appError)
                AccountState.OK -> Unit
            }
            devices.value.forEach { device ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This device is recognised by the stored device id and prefixed; a blank name
                    // falls back to a generic label.
                    Text(
                        (if (device.deviceId == ownDevice) "Это устройство · " else "") + device.name.ifBlank { "Устройство" },
                        color = appTextSoft,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton({ renameDevice.value = device }) { Text("Переименовать", color = appText) }
                }
            }
        }
        PartnerAccountBlock(invite, ownDevice) { credits.value++ }
        PremiumButton("Поддержка", onSupport, Modifier.fillMaxWidth(), secondary = true)
        // Only sets the flag; onReset runs from the dialog's confirm button.
        PremiumButton("Выйти из аккаунта", { confirmLogout = true }, Modifier.fillMaxWidth(), secondary = true)
    }
    // The dialog stays open while a target is set, and dismissing clears it. The name returned by
    // saveDeviceName, not the proposed text, is written into the row with the matching device id.
    renameDevice.value?.let { target ->
        DeviceNameDialog(target.name, { renameDevice.value = null }) { proposed ->
            val saved = withContext(Dispatchers.IO) { saveDeviceName(invite, target, proposed) }
            // Bumping the revision keeps this name if a poll is in flight.
            nameRevision.value++
            devices.value = devices.value.map { if (it.deviceId == target.deviceId) it.copy(name = saved) else it }
        }
    }
    // Confirm clears the flag and then calls onReset; Cancel and outside taps only clear it.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Приложение вернётся к экрану входа. Доступ можно будет восстановить входом по почте.") },
            confirmButton = { TextButton({ confirmLogout = false; onReset() }) { Text("Выйти") } },
            dismissButton = { TextButton({ confirmLogout = false }) { Text("Отмена") } },
        )
    }
}
