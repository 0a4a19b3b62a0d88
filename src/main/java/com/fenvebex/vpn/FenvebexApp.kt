/*
 * Lays out the app's top-level UI. MainScreen runs a per-activity content object. FenvebexApp
 * receives all state and callbacks as parameters and picks one screen, in this order: the trial
 * end gate, the television app, onboarding when no profile exists, and otherwise a phone shell
 * with four tabs above a TabRow. The tabs keep only local UI state and report user actions upward
 * through the callbacks. The account page is built once as a remembered content object and shared
 * by the trial end screen and the account tab.
 */
package com.fenvebex.vpn

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Tab as TabItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The activity's UI: [MainActivityContent] reads its state and hands it to [FenvebexApp]. */
@Composable
fun MainScreen(activity: MainActivity) {
    // The content object is created once per activity instance and invoked on every recomposition;
    // a recreated activity gets a fresh one.
    remember(activity) { MainActivityContent(activity) }()
}

/** Shown alone when the protected storage could not be opened. */
@Composable
fun PrivateStorageScreen(problem: String) {
    // Uses fixed colours, not the interior palette. Safe drawing padding keeps the text clear of
    // system bars and cutouts.
    Box(
        Modifier.fillMaxSize().background(Color(0xFF09090B)).safeDrawingPadding().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(problem, color = Color(0xFFFAFAFA), fontSize = 18.sp, textAlign = TextAlign.Center)
    }
}

/** Routes to the trial end, the television app, the onboarding card or the phone shell. */
@Composable
internal fun FenvebexApp(
    television: Boolean,
    tvSessionGeneration: Long,
    connState: String,
    hasProfile: Boolean,
    awaitingTrialProfile: Boolean,
    installationUsed: Boolean,
    loginEntry: Int,
    onInstallationUsed: () -> Unit,
    profiles: List<Profile>,
    activeIdx: Int,
    invite: String,
    message: String?,
    checks: List<Diagnostics.Check>,
    checksRunning: Boolean,
    newLocationHint: String?,
    uploadBps: Long,
    downloadBps: Long,
    pingMs: Int,
    elapsed: Long,
    dnsPresetId: String,
    exclusions: List<String>,
    autoConnect: Boolean,
    geoipRu: Boolean,
    updateInfo: Updater.UpdateInfo?,
    updateProgress: String?,
    subscription: BootstrapClient.Subscription,
    onActivate: (String) -> Unit,
    onKeepTrial: (String, BootstrapClient.Subscription) -> Unit,
    onSelect: (Int) -> Unit,
    onSetDns: (DnsPreset) -> Unit,
    onAddExclusion: (String) -> String?,
    onRemoveExclusion: (String) -> Unit,
    onAddRuPreset: () -> Unit,
    onRunDiagnostics: () -> Unit,
    onCopyDiagnostics: () -> Unit,
    onLogout: () -> Unit,
    onRenew: () -> Unit,
    onToggleTunnel: () -> Unit,
    onToggleAutoConnect: (Boolean) -> Unit,
    onToggleGeoip: (Boolean) -> Unit,
    onInstallUpdate: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Rebuilt only when one of these six inputs changes, so the account page keeps its identity
    // across recompositions caused by traffic, timer and other parameters.
    val content = remember(television, invite, profiles, subscription, onLogout, onRenew) {
        FenvebexAppContent(television, invite, profiles, subscription, onLogout, onRenew)
    }
    // Called through a lambda: the class itself is not compiled as a composable function object.
    val account: @Composable (() -> Unit) -> Unit = { support -> content(support) }
    when {
        // The trial gate is checked first, so it wins on television too and even when a profile
        // exists. The trial end screen gets the account page so it can show it.
        awaitingTrialProfile || subscription.trialGate ->
            TrialEndScreen(subscription, invite, television, onRenew, onLogout, account)
        // Television without a profile falls through to the onboarding branch, which receives the
        // television flag; here onboarded is always true.
        television && hasProfile -> AegisTvApp(
            state = connState,
            onboarded = hasProfile,
            profiles = profiles,
            activeIndex = activeIdx,
            invite = invite,
            message = message,
            sessionGeneration = tvSessionGeneration,
            dnsPresetId = dnsPresetId,
            autoConnect = autoConnect,
            geoipRu = geoipRu,
            subscription = subscription,
            updateInfo = updateInfo,
            updateProgress = updateProgress,
            // The connect button already picks connect or disconnect by state; both toggle.
            onConnect = onToggleTunnel,
            onDisconnect = onToggleTunnel,
            onActivate = onActivate,
            onSelect = onSelect,
            onReset = onLogout,
            onSetDns = onSetDns,
            onToggleAutoConnect = onToggleAutoConnect,
            onToggleGeoipRu = onToggleGeoip,
            onRefreshProfiles = onRefresh,
            onUpdate = onInstallUpdate,
            onRenew = onRenew,
        )
        // A new login entry (after logout or a used trial) starts the card from its first step.
        !hasProfile -> key(loginEntry) {
            // The card receives the installation-used flag and reports back through
            // onInstallationUsed; its subscribe callback is onKeepTrial.
            OnboardingCard(
                message,
                onActivate,
                television,
                onSubscribe = onKeepTrial,
                isFinished = installationUsed,
                onFinish = onInstallationUsed,
            )
        }
        else -> AegisInteriorTheme {
            // Saved state keeps the chosen tab across configuration changes. Leaving this branch
            // drops it, so each new entry starts on HOME.
            var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
            Column(Modifier.fillMaxSize().background(appCanvas).safeDrawingPadding()) {
                // The weight gives the tab content all the height left above the tab row, so the
                // tabs scroll inside it and do not push the row off screen.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (tab) {
                        Tab.HOME -> HomeTab(
                            connState, profiles, activeIdx, message, newLocationHint, uploadBps, downloadBps,
                            pingMs, elapsed, subscription, updateInfo, updateProgress, onToggleTunnel, onRenew,
                            onInstallUpdate,
                        )
                        Tab.LOCATIONS -> LocationsTab(profiles, activeIdx, onSelect, onRefresh)
                        Tab.SETTINGS -> SettingsTab(
                            dnsPresetId, exclusions, autoConnect, geoipRu, checks, checksRunning, updateInfo,
                            updateProgress, onSetDns, onAddExclusion, onRemoveExclusion, onAddRuPreset,
                            onToggleAutoConnect, onToggleGeoip, onRunDiagnostics, onCopyDiagnostics, onInstallUpdate,
                        )
                        // The account tab gets the shared account page rather than building its
                        // own.
                        Tab.ACCOUNT -> AccountTab(invite, account)
                    }
                }
                // The enum ordinal is the selected index. This matches because the row iterates
                // the same Tab.entries in order.
                TabRow(selectedTabIndex = tab.ordinal, containerColor = appPanel, contentColor = appText) {
                    Tab.entries.forEach { item ->
                        TabItem(
                            selected = tab == item,
                            onClick = { tab = item },
                            text = { Text(item.label, fontSize = 12.sp, textAlign = TextAlign.Center) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared scrolling column for the home and locations tabs. SettingsTab builds a LazyColumn
 * instead, because a lazy list cannot be placed inside this unbounded vertical scroll.
 */
@Composable
private fun TabColumn(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable
private fun HomeTab(
    connState: String,
    profiles: List<Profile>,
    activeIdx: Int,
    message: String?,
    newLocationHint: String?,
    uploadBps: Long,
    downloadBps: Long,
    pingMs: Int,
    elapsed: Long,
    subscription: BootstrapClient.Subscription,
    updateInfo: Updater.UpdateInfo?,
    updateProgress: String?,
    onToggleTunnel: () -> Unit,
    onRenew: () -> Unit,
    onInstallUpdate: () -> Unit,
) = TabColumn {
    // The orb gets the raw state string and the single toggle callback.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { AegisConnectOrb(connState, onToggleTunnel) }
    // getOrNull makes an out-of-range index, such as -1 or one past a shrunk list, show the
    // no-location text instead of throwing.
    Text(
        profiles.getOrNull(activeIdx)?.let { "${Locations.flagOf(it.country)} ${Locations.titleOf(it)}" }
            ?: "Локация не выбрана",
        color = appText,
        style = MaterialTheme.typography.titleMedium,
    )
    message?.let { Text(it, color = appWarning) }
    newLocationHint?.let { Text(it, color = appSuccess) }
    // Traffic, ping and uptime show only for the exact "connected" state.
    if (connState == "connected") {
        Text(
            "↑ ${uploadBps.trafficAmount()}/с · ↓ ${downloadBps.trafficAmount()}/с",
            color = appTextSoft,
        )
        // A negative ping shows a dash. elapsed is split as seconds into hours, minutes and
        // seconds, with hours unbounded: 3725 gives 1:02:05 and 90000 gives 25:00:00.
        Text(
            "Пинг: ${if (pingMs >= 0) "$pingMs мс" else "—"} · В сети: ${"%d:%02d:%02d".format(elapsed / 3600, elapsed / 60 % 60, elapsed % 60)}",
            color = appMuted,
        )
    }
    // Admin access outranks a trial, and a trial outranks the expiry notice, as on television.
    when {
        subscription.adminAccess -> AdminAccessCard(subscription)
        subscription.trial != null -> TrialTrafficCard(subscription, onRenew)
        // The expiry text appears only when neither admin access nor a trial applies; a plain
        // active subscription shows nothing here.
        subscription.expired -> Text("Доступ закончился. Продлите подписку в личном кабинете.", color = appWarning)
        else -> Unit
    }
    // The update button appears only when update info exists. Its label is the progress text while
    // there is one, and it is disabled while the coordinator is busy.
    updateInfo?.let {
        PremiumButton(updateProgress ?: "Обновить до ${it.version}", onInstallUpdate, enabled = !UpdateCoordinator.busy.value)
    }
}

@Composable
private fun LocationsTab(profiles: List<Profile>, activeIdx: Int, onSelect: (Int) -> Unit, onRefresh: () -> Unit) = TabColumn {
    // The split runs again only when the profile list changes. Only the first part of the pair,
    // the nodes, is used here.
    val nodes = remember(profiles) { Locations.split(profiles) }.first
    // Not keyed on profiles, so earlier verdicts stay visible while the effect refreshes them from
    // the previous map.
    val verdicts = remember { mutableStateOf<Map<String, LocationStatus.Verdict>>(emptyMap()) }
    // Restarted for each new profile list; a refresh still running for the old list is cancelled.
    LaunchedEffect(profiles) { verdicts.value = Locations.refreshVerdicts(verdicts.value) }
    // An empty list still draws the refresh button at the end.
    if (nodes.isEmpty()) Text("Нет доступных локаций. Обновите список.", color = appMuted)
    // Each section is titled by its first node's flag and title. Nodes inside get their own titles
    // and status labels; before the first refresh a verdict may be missing.
    Locations.sections(nodes, verdicts.value).forEach { section ->
        Text("${Locations.flagOf(section.nodes.first().country)} ${section.nodes.first().title}", color = appText)
        section.nodes.forEach { node ->
            Text("${Locations.nodeTitle(node, nodes)} · ${LocationStatus.shortLabel(verdicts.value[node.key])}", color = appMuted)
            // entry.index is the position in profiles. It is what onSelect receives and what is
            // compared with activeIdx for the check mark and the strong style.
            node.entries.forEach { entry ->
                PremiumButton(
                    (if (entry.index == activeIdx) "✓  " else "") + Locations.protocolLabel(entry.profile.kind),
                    { onSelect(entry.index) },
                    Modifier.fillMaxWidth(),
                    secondary = entry.index != activeIdx,
                )
            }
        }
    }
    PremiumButton("Обновить локации", onRefresh, Modifier.fillMaxWidth(), secondary = true)
}

@Composable
private fun SettingsTab(
    dnsPresetId: String,
    exclusions: List<String>,
    autoConnect: Boolean,
    geoipRu: Boolean,
    checks: List<Diagnostics.Check>,
    checksRunning: Boolean,
    updateInfo: Updater.UpdateInfo?,
    updateProgress: String?,
    onSetDns: (DnsPreset) -> Unit,
    onAddExclusion: (String) -> String?,
    onRemoveExclusion: (String) -> Unit,
    onAddRuPreset: () -> Unit,
    onToggleAutoConnect: (Boolean) -> Unit,
    onToggleGeoip: (Boolean) -> Unit,
    onRunDiagnostics: () -> Unit,
    onCopyDiagnostics: () -> Unit,
    onInstallUpdate: () -> Unit,
) {
    val context = LocalContext.current
    // Installed apps start empty and load once on the IO dispatcher.
    val apps = remember { mutableStateOf<List<InstalledApps.Entry>>(emptyList()) }
    // Read from settings at first composition and shared with the app row content, which updates
    // it.
    val excluded = remember { mutableStateOf(Settings.excludedApps(context).toSet()) }
    LaunchedEffect(Unit) { apps.value = withContext(Dispatchers.IO) { loadInstalledApps(context) } }
    // The row content object is rebuilt only when the loaded list changes; it holds the list, the
    // context and the excluded state.
    val appRow = remember(apps.value) { AppsItemContent(apps.value, context, excluded) }
    var draft by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("DNS", color = appText, style = MaterialTheme.typography.titleMedium) }
        // Items index into DnsPreset.entries. The preset whose id equals dnsPresetId is marked and
        // drawn in the strong style.
        items(DnsPreset.entries.size) { index ->
            val preset = DnsPreset.entries[index]
            PremiumButton(
                "${if (preset.id == dnsPresetId) "✓  " else ""}${preset.title} · ${preset.subtitle}",
                { onSetDns(preset) },
                Modifier.fillMaxWidth(),
                secondary = preset.id != dnsPresetId,
            )
        }
        item {
            Text("Сайты напрямую", color = appText, style = MaterialTheme.typography.titleMedium)
            // Typing clears any earlier error.
            OutlinedTextField(draft, { draft = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Домен или адрес") })
            error?.let { Text(it, color = appError) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // onAddExclusion returns an error text or null. Null clears the draft; a text
                // stays shown under the field and keeps the draft for editing.
                PremiumButton("Добавить", { error = onAddExclusion(draft); if (error == null) draft = "" })
                PremiumButton("Российские сервисы", onAddRuPreset, secondary = true)
            }
        }
        // Rows remove by value, read through the current index.
        items(exclusions.size) { index ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(exclusions[index], color = appTextSoft, modifier = Modifier.weight(1f))
                TextButton({ onRemoveExclusion(exclusions[index]) }) { Text("Удалить", color = appError) }
            }
        }
        item {
            SettingSwitch("Подключаться при запуске", autoConnect, onToggleAutoConnect)
            SettingSwitch("Российские сервисы напрямую", geoipRu, onToggleGeoip)
            // Theme buttons write through the composition local; the current mode is the one not
            // drawn as secondary.
            val appearance = LocalInteriorAppearance.current
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(InteriorThemeMode.DARK to "Тёмная", InteriorThemeMode.LIGHT to "Светлая").forEach { (mode, label) ->
                    PremiumButton(label, { appearance.onModeChange(mode) }, Modifier.weight(1f), secondary = appearance.mode != mode)
                }
            }
            Text("Приложения мимо VPN", color = appText, style = MaterialTheme.typography.titleMedium)
        }
        // Each app row is drawn by the content object with this item scope and its index.
        items(apps.value.size) { index -> appRow(this, index) }
        item {
            Text("Диагностика", color = appText, style = MaterialTheme.typography.titleMedium)
            checks.forEach { Text("${it.title}: ${it.detail}", color = if (it.status == Diagnostics.Status.FAIL) appError else appTextSoft) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled and relabelled while checks run; copying is offered only
                // once results exist.
                PremiumButton(if (checksRunning) "Проверяем…" else "Проверить", onRunDiagnostics, enabled = !checksRunning)
                if (checks.isNotEmpty()) PremiumButton("Скопировать", onCopyDiagnostics, secondary = true)
            }
            Text("Версия 2.3.10", color = appMuted)
            updateInfo?.let {
                PremiumButton(updateProgress ?: "Обновить до ${it.version}", onInstallUpdate, enabled = !UpdateCoordinator.busy.value)
            }
        }
    }
}

/**
 * A full-width label with a switch at its end. The switch only reports the new value, so the
 * caller's state decides what it shows.
 */
@Composable
private fun SettingSwitch(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = appTextSoft, modifier = Modifier.weight(1f))
        Switch(on, onChange)
    }
}

/** The account page, or the support page it opens: the assistant with «Человек» beside it. */
@Composable
private fun AccountTab(invite: String, account: @Composable (() -> Unit) -> Unit) {
    // Support view and chat mode are saved per invite, so another account starts on its account
    // page. handoff is not saved and starts false.
    var support by rememberSaveable(invite) { mutableStateOf(false) }
    var human by rememberSaveable(invite) { mutableStateOf(false) }
    var handoff by remember(invite) { mutableStateOf<Boolean?>(false) }
    // The account page's support callback opens the support view; the early return keeps the rest
    // out of composition.
    if (!support) {
        Box(Modifier.fillMaxSize()) { account { support = true } }
        return
    }
    // Back returns to the account page instead of leaving the tab.
    BackHandler { support = false }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ support = false }) { Text("Назад", color = appText) }
            PremiumButton("Помощник", { human = false }, secondary = human)
            PremiumButton("Человек", { human = true }, secondary = !human)
        }
        // Both stay composed so an open ticket reported by «Человек» reaches the assistant's handoff.
        Box(Modifier.weight(1f)) {
            if (!human) SupportChat(invite, Modifier.fillMaxSize(), handoff)
            // The human chat reports its value into handoff, which the assistant receives. When
            // hidden it is sized to zero and clipped, so it stays composed but unseen.
            HumanSupportChat(invite, { handoff = it }, if (human) Modifier.fillMaxSize() else Modifier.size(0.dp).clipToBounds())
        }
    }
}

/** Lists the account's devices; choosing one disconnects it and retries the activation. */
@Composable
internal fun DeviceLimitDialog(
    error: BootstrapClient.TooManyDevicesException,
    onDismiss: () -> Unit,
    onDisconnectDevice: (String) -> Unit,
) {
    // Keyed on the error, so a newer limit error starts from one of its own devices.
    val selected = remember(error) { mutableStateOf(error.devices.first()) }
    // Disconnecting sends the selected device's id; dismissing only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Достигнут лимит устройств: ${error.limit}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Отключите одно устройство, чтобы подключить это.")
                error.devices.forEach { device ->
                    val content = remember(device, selected) {
                        DeviceLimitButtonContent(device, device.name.ifBlank { "Устройство" }, device.lastSeenAt.take(10), selected)
                    }
                    // Tapping only changes the selection; the content is invoked with the button's
                    // row scope.
                    TextButton({ selected.value = device }) { content(this) }
                }
            }
        },
        confirmButton = { TextButton({ onDisconnectDevice(selected.value.deviceId) }) { Text("Отключить") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    )
}
