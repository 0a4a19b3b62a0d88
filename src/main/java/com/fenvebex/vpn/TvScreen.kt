/*
 * Renders the Android TV interior of the app: a fixed left rail of six tabs beside a content pane
 * that is rebuilt for whichever tab is selected. AegisTvApp receives all connection, profile,
 * subscription and update state from its caller and reports every user action only through its on…
 * callbacks. Its own state is limited to UI concerns: the selected tab and two focus requesters.
 * TvButton and the tvFocus modifier give focusable controls the same size, colours and focus
 * scaling, and connectFocus is handed to each pane so that Right from the rail lands on that
 * pane's main control. TvAccount polls the device list through the replaceable tvDevicesLookup
 * while the activity is started.
 */
package com.fenvebex.vpn

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Device list lookup used by the account pane; replaceable.
 */
var tvDevicesLookup: (String) -> List<BootstrapClient.DeviceInfo> = BootstrapClient::listOwnDevices

/**
 * Refresh interval of the account pane's device list.
 */
var tvAccountPollMillis: Long = 30_000L

/**
 * composed gives every element that uses this modifier its own focused flag, so items never share
 * focus state. The flag picks a scale that graphicsLayer applies only when drawing. The focused
 * item therefore looks larger without changing its measured size or pushing its neighbours aside.
 */
fun Modifier.tvFocus(): Modifier = composed {
    // Focused items grow by 1.08; no frame.
    var focused by remember { mutableStateOf(false) }
    // Example: a 52 dp tall button draws about 56.2 dp tall while focused (52 × 1.08) and returns
    // to 52 dp when focus leaves.
    val scale = if (focused) 1.08f else 1f
    Modifier
        .onFocusChanged { focused = it.isFocused }
        .graphicsLayer {
            // Both axes use the same factor, so the content grows evenly around the layer's
            // default centre origin without distortion.
            scaleX = scale
            scaleY = scale
        }
}

/** TV-focusable rectangular button with consistently large label text. */
@Composable
fun TvButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    // The caller's modifier comes first in the chain, so a focusRequester or focusProperties
    // passed in sits before the width, minimum 52 dp height and focus scaling. The button always
    // fills the width its parent allows. selected only switches the container colour to appRaised;
    // it changes neither focus nor click handling.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .tvFocus(),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) appRaised else appCanvas,
            contentColor = appText,
        ),
        border = BorderStroke(1.dp, appBorder),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
    ) {
        // The label fills the button width, so text starts at the leading edge instead of being
        // centred by the button's content row.
        Text(label, fontSize = 18.sp, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * state is matched against the strings connected, connecting and error. An activeIndex below zero
 * means no profile has been chosen yet. No data is changed here: each action goes out through a
 * callback, and the screen changes only when the caller recomposes it with new values.
 */
@Composable
fun AegisTvApp(
    state: String,
    onboarded: Boolean,
    profiles: List<Profile>,
    activeIndex: Int,
    invite: String,
    message: String?,
    sessionGeneration: Long,
    dnsPresetId: String,
    autoConnect: Boolean,
    geoipRu: Boolean,
    subscription: BootstrapClient.Subscription,
    updateInfo: Updater.UpdateInfo?,
    updateProgress: String?,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onActivate: (String) -> Unit,
    onSelect: (Int) -> Unit,
    onReset: () -> Unit,
    onSetDns: (DnsPreset) -> Unit,
    onToggleAutoConnect: (Boolean) -> Unit,
    onToggleGeoipRu: (Boolean) -> Unit,
    onRefreshProfiles: () -> Unit,
    onUpdate: () -> Unit,
    onRenew: () -> Unit,
) {
    // Until onboarding is done, only the activation card is shown and the function returns early.
    // None of the tab state, back handling or focus requesters below are created in that case.
    if (!onboarded) {
        OnboardingCard(message, onActivate, true)
        return
    }

    AegisInteriorTheme {
        // The selected tab is stored by its visible label and saved across recreation. The when
        // below matches the same strings, so renaming a tab means changing the tabs list, every
        // branch and each place that assigns tab.
        var tab by rememberSaveable { mutableStateOf("Подключение") }
        // connectFocus is attached to one control in the shown pane, and every rail button names
        // it as its Right neighbour. Each pane must attach it somewhere so that Right from the
        // rail has a target.
        val connectFocus = remember { FocusRequester() }
        // tabFocus is attached only to the first rail button; both the initial focus request and
        // Back send focus there.
        val tabFocus = remember { FocusRequester() }
        val connected = state == "connected"
        val connecting = state == "connecting"
        // Back returns to the interior top level first (exit the app only
        // from the connect tab); refocus the tab list so DPAD has a home.
        BackHandler(enabled = tab != "Подключение") {
            tab = "Подключение"
            // The first rail button belongs to the connect tab itself, so after Back the
            // highlighted tab and the focused button agree.
            tabFocus.requestFocus()
        }

        // A 200 dp rail sits beside a pane that takes the remaining width via weight(1f).
        // safeDrawingPadding keeps both clear of system bars and cutouts before the 32 dp margin
        // is added.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(appCanvas)
                .safeDrawingPadding()
                .padding(32.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left navigation rail with a fixed width.
            Column(
                modifier = Modifier
                    .width(200.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Aegis", color = appText, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
                Text("На вашем телевизоре", color = appMuted, fontSize = 16.sp)
                Spacer(Modifier.height(10.dp))
                // The list order is the DPAD order down the rail. Each label here must also appear
                // as a branch of the when in the content pane.
                val tabs = listOf("Подключение", "Локации", "Защита", "Настройки", "Аккаунт", "Поддержка")
                tabs.forEach { item ->
                    val focusModifier = if (item == "Подключение") {
                        // Only the first rail item receives tabFocus.
                        Modifier.focusRequester(tabFocus)
                    } else {
                        Modifier
                    }
                    // Clicking only changes tab; focus stays on the rail until the user presses
                    // Right, which focusProperties sends to connectFocus whichever tab is shown.
                    TvButton(item, { tab = item }, focusModifier.focusProperties { right = connectFocus }, selected = tab == item)
                }
                Text(
                    "Стрелки — выбор\nOK — открыть\nНазад — вернуться",
                    color = appMuted,
                    fontSize = 14.sp,
                )
            }
            // The content pane is recreated for each tab.
            key(tab) {
                // Because this Column sits inside key(tab), switching tabs discards the previous
                // pane's remembered values, scroll position and running effects. For example, the
                // account pane's device polling stops as soon as another tab is chosen.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The tab's label also serves as the pane title.
                    Text(tab, color = appText, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                    // A tab value matching no branch would render only the title.
                    when (tab) {
                        "Подключение" -> {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(24.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Image(painterResource(R.drawable.aegis_shield), contentDescription = null, modifier = Modifier.size(112.dp))
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                    // The status text is chosen case by case. Any state other than
                                    // connected, connecting or error, including an unknown string,
                                    // shows the ready text.
                                    Text(
                                        when {
                                            connected -> "Подключение защищено"
                                            connecting -> "Подключаемся…"
                                            state == "error" -> "Подключение не установлено"
                                            else -> "Готов к подключению"
                                        },
                                        color = if (connected) appSuccess else appText,
                                        fontSize = 24.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    // getOrNull returns null for activeIndex −1 or for an index
                                    // past the end after the list shrinks, so the profile line is
                                    // simply left out then.
                                    profiles.getOrNull(activeIndex)?.let { active ->
                                        Text(
                                            "${Locations.flagOf(active.country)} ${Locations.titleOf(active)} · ${Locations.protocolLabel(active.kind)}",
                                            color = appMuted,
                                            fontSize = 18.sp,
                                        )
                                    }
                                }
                            }
                            // message is shown in the error colour whenever the caller passes one,
                            // whatever the connection state.
                            message?.let { Text(it, color = appError, fontSize = 18.sp) }
                            // The first-use hint appears only while no profile has been chosen,
                            // together with the button below labelled for country choice.
                            if (activeIndex < 0) Text("Выберите страну и режим для первого подключения.", color = appText, fontSize = 18.sp)
                            // Label and action are chosen together. With no profile chosen, the
                            // button switches to the locations tab. While connected or connecting
                            // it calls onDisconnect, labelled as disconnect or cancel. Otherwise
                            // it calls onConnect. An empty profiles list disables the button in
                            // every case, including the jump to locations.
                            TvButton(
                                when {
                                    activeIndex < 0 -> "Выбрать страну"
                                    (connected || connecting) -> if (connected) "Отключить" else "Отменить подключение"
                                    else -> "Подключить"
                                },
                                onClick = if (activeIndex < 0) {
                                    { tab = "Локации" }
                                } else if (connected || connecting) {
                                    onDisconnect
                                } else {
                                    onConnect
                                },
                                modifier = Modifier.focusRequester(connectFocus),
                                enabled = profiles.isNotEmpty(),
                            )
                            // At most one subscription notice is shown, checked in order: admin
                            // access wins over a trial, and a trial wins over the expired text.
                            // Any other subscription adds nothing here.
                            when {
                                subscription.adminAccess -> AdminAccessCard(subscription)
                                subscription.trial != null -> TrialTrafficCard(subscription, onRenew, television = true)
                                subscription.expired -> Text(
                                    "Доступ закончился. Откройте portal.example/cabinet на телефоне для продления.",
                                    color = appWarning,
                                    fontSize = 18.sp,
                                )
                                else -> Unit
                            }
                            Text(
                                when {
                                    // The hint depends on both preset and state. For example, the
                                    // ADGUARD preset while state is connecting still shows the
                                    // starts-after-connecting text, because only connected counts
                                    // as active.
                                    dnsPresetId == DnsPreset.ADGUARD.id && connected -> "Фильтр рекламы и известных трекеров включён для DNS внутри подключения."
                                    dnsPresetId == DnsPreset.ADGUARD.id -> "Фильтр начнёт работать после подключения."
                                    else -> "Фильтр нежелательных соединений можно включить в разделе «Защита»."
                                },
                                color = appMuted,
                                fontSize = 18.sp,
                            )
                            Text(
                                "После подключения можно вернуться к просмотру — Aegis продолжит работать в фоне.",
                                color = appMuted,
                                fontSize = 18.sp,
                            )
                            // The update button exists only while updateInfo is non-null. A
                            // non-null updateProgress replaces the version label, and the button
                            // is disabled while UpdateCoordinator.busy.value is true.
                            updateInfo?.let {
                                TvButton(
                                    updateProgress ?: "Обновить Aegis до ${it.version}",
                                    onUpdate,
                                    enabled = !UpdateCoordinator.busy.value,
                                )
                            }
                        }

                        "Локации" -> {
                            // split is recomputed only when the profiles value changes; only its
                            // first part, the nodes, is used in this pane.
                            val split = remember(profiles) { Locations.split(profiles) }
                            val nodes = split.first
                            // With no nodes, the hint is shown and the refresh button at the
                            // bottom takes connectFocus instead.
                            if (nodes.isEmpty()) Text("Нет доступных локаций. Обновите список.", color = appMuted, fontSize = 18.sp)
                            // verdicts uses plain remember inside the tab-keyed pane, so it starts
                            // empty each time the locations tab is entered. The effect below then
                            // fills it.
                            val verdicts = remember { mutableStateOf<Map<String, LocationStatus.Verdict>>(emptyMap()) }
                            // Re-check location verdicts when the profile list changes.
                            LaunchedEffect(profiles) { verdicts.value = Locations.refreshVerdicts(verdicts.value) }
                            // Sections are rebuilt on every recomposition from the nodes and the
                            // current verdicts, so they regroup as soon as the verdicts arrive.
                            val sections = Locations.sections(nodes, verdicts.value)
                            // A health heading is printed only where a section's health differs
                            // from the previous section's. getOrNull(-1) gives null, so the first
                            // section always gets one. Example: healths A, A, B print headings
                            // before sections 0 and 2 only.
                            sections.forEachIndexed { sectionIndex, section ->
                                if (sections.getOrNull(sectionIndex - 1)?.health != section.health) {
                                    Text(section.health.label, color = appMuted, fontSize = 18.sp)
                                }
                                // The section header takes its flag and title from the first node,
                                // which requires every section to hold at least one node.
                                Text(
                                    "${Locations.flagOf(section.nodes.first().country)} ${section.nodes.first().title}",
                                    color = appText,
                                    fontSize = 22.sp,
                                )
                                section.nodes.forEach { node ->
                                    Text("${Locations.nodeTitle(node, nodes)} · ${LocationStatus.shortLabel(verdicts.value[node.key])}", color = appMuted, fontSize = 16.sp)
                                    node.entries.forEach { entry ->
                                        val label = (if (entry.index == activeIndex) "✓  " else "") + Locations.protocolLabel(entry.profile.kind)
                                        // Only the first entry of the first section carries
                                        // connectFocus, so Right from the rail lands at the top of
                                        // the list.
                                        TvButton(
                                            label,
                                            {
                                                // The tab switch checks the activeIndex captured
                                                // when this pane was composed. After the first
                                                // choice, later selections stay on this pane.
                                                onSelect(entry.index)
                                                // First selection: go straight to the connect tab.
                                                if (activeIndex < 0) tab = "Подключение"
                                            },
                                            if (entry == sections.first().nodes.first().entries.first()) Modifier.focusRequester(connectFocus) else Modifier,
                                            selected = entry.index == activeIndex,
                                        )
                                    }
                                }
                            }
                            // Giving the refresh button connectFocus only when no nodes exist
                            // keeps Right from the rail pointing at a control in either case.
                            TvButton("Обновить локации", onRefreshProfiles, if (nodes.isEmpty()) Modifier.focusRequester(connectFocus) else Modifier)
                        }

                        "Защита" -> {
                            // The protection pane gets the shared focus requester for its first
                            // button.
                            TvProtection(dnsPresetId, connected, onSetDns, connectFocus)
                        }

                        "Аккаунт" -> {
                            // Keyed on the session so a logout or re-claim starts the pane from fresh state.
                            key(invite, sessionGeneration) {
                                // onReset is passed as the pane's logout action, and connectFocus
                                // goes to its refresh button.
                                TvAccount(invite, subscription, onReset, connectFocus, onRenew)
                            }
                        }

                        "Настройки" -> {
                            // Each toggle sends the negated current value. The label and selected
                            // state change only once the caller feeds the new value back.
                            TvButton(
                                "Подключаться при запуске Aegis: ${if (autoConnect) "да" else "нет"}",
                                { onToggleAutoConnect(!autoConnect) },
                                Modifier.focusRequester(connectFocus),
                                selected = autoConnect,
                            )
                            Text(
                                "Это запуск приложения, а не включение телевизора. Постоянное подключение, если оно доступно, настраивается в системе.",
                                color = appMuted,
                                fontSize = 16.sp,
                            )
                            TvButton(
                                "Российские сервисы напрямую: ${if (geoipRu) "да" else "нет"}",
                                { onToggleGeoipRu(!geoipRu) },
                                selected = geoipRu,
                            )
                            // The theme mode is read from, and changed through, the interior
                            // appearance composition local.
                            val appearance = LocalInteriorAppearance.current
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The two mode buttons share the row width equally, and the one
                                // matching the current mode is shown as selected.
                                listOf(InteriorThemeMode.DARK to "Тёмная", InteriorThemeMode.LIGHT to "Светлая")
                                    .forEach { (mode, label) ->
                                        TvButton(
                                            label,
                                            { appearance.onModeChange(mode) },
                                            modifier = Modifier.weight(1f),
                                            selected = appearance.mode == mode,
                                        )
                                    }
                            }
                            Text(
                                "Версия 2.3.10. Без фонового видео и непрерывной анимации: больше ресурсов остаётся для просмотра.",
                                color = appMuted,
                                fontSize = 18.sp,
                            )
                            // With an update available, the button reads Загрузка while busy,
                            // Установить when readyFor returns non-null for this update, and
                            // Обновить otherwise. Every label calls onUpdate. Without updateInfo,
                            // only the startup-check note is shown.
                            updateInfo?.let {
                                Text("Доступна версия ${it.version}", color = appText, fontSize = 20.sp)
                                updateProgress?.let { status -> Text(status, color = appMuted, fontSize = 18.sp) }
                                TvButton(
                                    when {
                                        UpdateCoordinator.busy.value -> "Загрузка..."
                                        UpdateCoordinator.readyFor(it) != null -> "Установить"
                                        else -> "Обновить"
                                    },
                                    onUpdate,
                                    enabled = !UpdateCoordinator.busy.value,
                                )
                            } ?: Text("Новые версии проверяются при запуске приложения.", color = appMuted, fontSize = 16.sp)
                            Text("Помощь и инструкции: portal.example/tv.html", color = appMuted, fontSize = 18.sp)
                        }

                        "Поддержка" -> {
                            // Same session key as the account pane.
                            key(invite, sessionGeneration) {
                                // The chat has a fixed 560 dp height inside the scrolling pane and
                                // holds connectFocus, so Right from the rail goes straight into
                                // it.
                                Text("Обращения и ответы сотрудника поддержки.", color = appMuted, fontSize = 18.sp)
                                HumanSupportChat(
                                    invite,
                                    {},
                                    Modifier.focusRequester(connectFocus).fillMaxWidth().height(560.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
        // Land DPAD focus on the tab rail on first composition.
        LaunchedEffect(Unit) { tabFocus.requestFocus() }
    }
}

/**
 * Emits its controls straight into the caller's Column, so spacing and scrolling come from the
 * pane. Both DNS buttons only report a preset through onSetDns. The tick and selected state follow
 * presetId once the caller passes the new id back. The first button carries the given
 * focusRequester.
 */
@Composable
private fun TvProtection(presetId: String, connected: Boolean, onSetDns: (DnsPreset) -> Unit, focusRequester: FocusRequester) {
    // The context is used to start the settings screens and to show the fallback toast.
    val context = LocalContext.current
    Text("Меньше нежелательных соединений", color = appText, fontSize = 24.sp)
    Text(
        "AdGuard DNS фильтрует рекламу и известные трекеры. При включении DNS-запросы внутри защищённого подключения обрабатывает AdGuard.",
        color = appMuted,
        fontSize = 18.sp,
    )
    TvButton(
        if (presetId == DnsPreset.ADGUARD.id) "✓ Фильтр AdGuard выбран" else "Включить фильтр AdGuard",
        { onSetDns(DnsPreset.ADGUARD) },
        Modifier.focusRequester(focusRequester),
        selected = presetId == DnsPreset.ADGUARD.id,
    )
    TvButton(
        "Обычный DNS Cloudflare",
        { onSetDns(DnsPreset.CLOUDFLARE) },
        selected = presetId == DnsPreset.CLOUDFLARE.id,
    )
    // The text shown depends only on connected, not on the chosen preset.
    Text(
        if (connected) "Смена фильтра переподключит Aegis." else "Фильтр работает только при активном подключении.",
        color = appMuted,
        fontSize = 18.sp,
    )
    Text(
        "Фильтр не удаляет приложения и не запрещает им снимать экран. Соединения по IP, собственный шифрованный DNS и приложения вне туннеля могут его миновать. Aegis не анализирует и не сохраняет историю просмотра.",
        color = appMuted,
        fontSize = 16.sp,
    )
    Text(
        "Экран самого Aegis защищён от обычных снимков средствами Android. Это не защита всей системы от вредоносной прошивки.",
        color = appMuted,
        fontSize = 16.sp,
    )
    // Try the app list first, then the general settings; toast if neither opens.
    val openAllSettings: () -> Unit = {
        listOf("android.settings.MANAGE_APPLICATIONS_SETTINGS", "android.settings.SETTINGS").firstNotNullOfOrNull { action ->
            runCatching { context.startActivity(Intent(action)) }.onSuccess { return@firstNotNullOfOrNull true }
            // Each action is tried in turn. A successful startActivity returns true from the
            // lambda and ends the search. A thrown exception, such as no activity handling that
            // action, falls through to null and the next action. If both fail,
            // firstNotNullOfOrNull yields null and the toast is shown.
            null
        } ?: Toast.makeText(context, "Откройте раздел «Приложения» в настройках телевизора", Toast.LENGTH_LONG).show()
    }
    TvButton("Открыть настройки приложений телевизора", openAllSettings)
    Text(
        "Проверьте разрешения незнакомых приложений и настройки распознавания контента / персонализации телевизора. Aegis не отключает системные компоненты автоматически.",
        color = appMuted,
        fontSize = 16.sp,
    )
}

/**
 * Account pane: email link, plan status, device list with rename, and logout.
 */
@Composable
fun TvAccount(invite: String, subscription: BootstrapClient.Subscription, onLogout: () -> Unit, focus: FocusRequester, onRenew: () -> Unit) {
    // The context serves ProfileStore reads and, further down, the lifecycle cast.
    val context = LocalContext.current
    // ownDevice, boundEmail, the dialog flags and devices are rebuilt when invite changes.
    // Refresh, loading, error, rename and logout state use plain remember and are kept across that
    // change within one composition.
    val ownDevice = remember(invite) { ProfileStore.deviceId(context).orEmpty() }
    val boundEmail = remember(invite) { mutableStateOf(ProfileStore.boundEmail(context, invite)) }
    var showEmailDialog by remember(invite) { mutableStateOf(false) }
    var emailLinking by remember(invite) { mutableStateOf(false) }
    val devices = remember(invite) { mutableStateOf<List<BootstrapClient.DeviceInfo>>(emptyList()) }
    // refreshRevision serves only as a key of the polling effect: each increment cancels the
    // running loop and starts a new fetch at once.
    val refreshRevision = remember { mutableStateOf(0) }
    // Loading starts true, so the progress line shows before the first fetch finishes.
    val devicesLoading = remember { mutableStateOf(true) }
    val devicesError = remember { mutableStateOf<String?>(null) }
    // Device chosen for renaming; the name form itself lives in the shared [DeviceNameDialog].
    val renameDevice = remember { mutableStateOf<BootstrapClient.DeviceInfo?>(null) }
    val confirmLogout = remember { mutableStateOf(false) }
    // The dialog closes on dismiss or on its button. The button is disabled while emailLinking is
    // true.
    if (showEmailDialog) {
        Dialog(onDismissRequest = { showEmailDialog = false }) {
            Column(
                modifier = Modifier.fillMaxWidth().background(appCanvas).border(BorderStroke(1.dp, appBorder), RoundedCornerShape(12.dp)).padding(22.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Привязка почты — с телефона", color = appText, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Три шага, больше на экране с QR-кодом: проверить письмо оплаты, оплатить другой домен — если сайт не открылся, и нажать «войти по почте» — если отказ не исчезает. На телевизоре бы включилась не та почта.",
                    color = appMuted,
                    fontSize = 18.sp,
                )
                Text("На телевизоре этот ключ действует у другого продавца.", color = appWarning, fontSize = 18.sp)
                TvButton("Закрыть", { showEmailDialog = false }, enabled = !emailLinking)
            }
        }
    }
    // Fetch the device list while the screen is started and poll it every tvAccountPollMillis;
    // a manual refresh bumps refreshRevision and restarts the effect.
    val lifecycle = (context as ComponentActivity).lifecycle
    // The effect restarts when invite, the revision or the lifecycle object changes. The cast
    // above throws if the context is not a ComponentActivity. repeatOnLifecycle runs the loop only
    // while the activity is at least STARTED. It cancels the loop when the activity drops below
    // that and relaunches it on return, so each return fetches at once.
    LaunchedEffect(invite, refreshRevision.value, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                // Loading is set before every fetch. The lookup runs on the IO dispatcher so that
                // a blocking call does not stall the main thread.
                devicesLoading.value = true
                try {
                    devices.value = withContext(Dispatchers.IO) { tvDevicesLookup(invite) }
                    devicesError.value = null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any other failure keeps the previous device list and shows the exception
                    // message. A null message leaves no error line.
                    devicesError.value = e.message
                }
                devicesLoading.value = false
                // Example: with the default of 30 000 ms, the list is fetched again 30 s after
                // each fetch completes. This holds as long as the screen stays started and no
                // refresh restarts the effect.
                delay(tvAccountPollMillis)
            }
        }
    }

    // A stored bound email comes first. Without one, emailLinked == true gives the linked text,
    // and false or null gives the generic title.
    Text(boundEmail.value ?: if (subscription.emailLinked == true) "Вход по почте подключён" else "Ваш аккаунт Aegis", color = appText, fontSize = 22.sp)
    // The link button appears only when emailLinked is exactly false; null hides it.
    if (subscription.emailLinked == false && !emailLinking) TvButton("Привязать почту", { showEmailDialog = true })
    when {
        subscription.adminAccess -> AdminAccessCard(subscription)
        subscription.trial != null -> TrialTrafficCard(subscription, onRenew, true, true)
        else -> {
            // expiring and active both show daysLeft, none means unlimited access, and any other
            // value, including expired's neighbours, falls to the unavailable text.
            val status = when (subscription.status) {
                "expiring", "active" -> "Подписка: осталось ${subscription.daysLeft} дн."
                "expired" -> "Доступ закончился"
                "none" -> "Бессрочный доступ"
                else -> "Срок подписки пока недоступен"
            }
            Text(status, color = appMuted, fontSize = 18.sp)
        }
    }
    // The management hint is shown for every account without a trial, including admin access.
    if (subscription.trial == null) Text("Управление подпиской на телефоне или компьютере: portal.example/cabinet", color = appMuted, fontSize = 18.sp)
    when {
        devicesLoading.value -> Text("Обновляем устройства…", color = appMuted, fontSize = 18.sp)
    }
    devicesError.value?.let { Text(it, color = appWarning, fontSize = 18.sp) }
    // Each device gets a rename button. The own device is found by comparing deviceId with the
    // stored id, and a blank name shows a generic label. The buttons are disabled during a fetch,
    // so a rename cannot start mid-refresh.
    devices.value.forEach { device ->
        val prefix = if (device.deviceId == ownDevice) "Этот телевизор · " else ""
        TvButton(
            "$prefix${device.name.ifBlank { "Устройство" }} · переименовать",
            { renameDevice.value = device },
            enabled = !devicesLoading.value,
        )
    }
    // A manual refresh is ignored while loading; otherwise bumping the revision restarts the
    // polling effect. This button holds the pane's connectFocus.
    TvButton("Обновить устройства", { if (!devicesLoading.value) refreshRevision.value++ }, Modifier.focusRequester(focus))
    TvButton("Выйти из аккаунта", { confirmLogout.value = true })
    // The rename dialog shows while renameDevice is non-null. Its save lambda calls withContext,
    // so it runs as a suspending callback and performs saveDeviceName on the IO dispatcher.
    renameDevice.value?.let { target ->
        DeviceNameDialog(
            target.name,
            { renameDevice.value = null },
        ) { proposed ->
            val saved = withContext(Dispatchers.IO) { saveDeviceName(invite, target, proposed) }
            // The name returned by saveDeviceName is patched into the local list at once. The
            // revision bump after it then fetches the list again through the lookup.
            devices.value = devices.value.map { device ->
                if (device.deviceId == target.deviceId) device.copy(name = saved) else device
            }
            refreshRevision.value++
        }
    }
    // Logout needs a second confirmation. Both buttons close the dialog first, and only the
    // confirm button calls onLogout; both use tvFocus so the focused choice is scaled up.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("Приложение вернётся к экрану входа. Доступ по ссылке можно будет восстановить обычным входом по почте. Если ссылка потеряна, продление автоматически не вернётся.") },
            confirmButton = { TextButton(onClick = { confirmLogout.value = false; onLogout() }, modifier = Modifier.tvFocus()) { Text("Выйти") } },
            dismissButton = { TextButton(onClick = { confirmLogout.value = false }, modifier = Modifier.tvFocus()) { Text("Отмена") } },
        )
    }
}
