/*
 * Runs a VPN client's account and connection flow: it loads stored profiles and settings, holds
 * the Compose state the main screen reads, and turns user actions into tunnel start and stop calls
 * through TunnelRuntime. Account work (redeem, profile refresh, access checks, location lookup,
 * refresh polling) runs off the main thread and captures an AccountSession first. Its result is
 * applied on the UI thread only while isCurrentAccount still matches, and invalidateAccountWork
 * bumps accountEpoch so any reply still in flight is dropped. Each connection attempt carries
 * connectionRevision, so a late consent result or start failure from an attempt that was
 * superseded is ignored. A service state broadcast and two Handler loops keep the screen in sync
 * while the activity is started, and a storage failure swaps the whole screen for
 * PrivateStorageScreen and blocks further account work.
 */
package com.fenvebex.vpn

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.CountDownLatch

/**
 * All fields are read and written on the main thread unless marked volatile. The internal vars
 * tunnelRuntime, accountIo, accountWorker, userNotice and launchConsent hold the live
 * collaborators and can be replaced from the same module.
 */
open class MainActivity : ComponentActivity() {
    /**
     * Registered in onCreate only after secure storage opens, so launchConsent used before that
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var vpnConsent: ActivityResultLauncher<Intent>

    /**
     * Incremented by invalidateAccountWork and copied into every AccountSession, so a session
     * captured before an invalidation never matches again, even when the invite and device are
     * unchanged. It is volatile because isCurrentAccount also runs on worker threads inside
     * redeemThisInstallation.
     */
    @Volatile private var accountEpoch = 0L

    /**
     * Set once in onDestroy and never cleared. Worker threads read it through isCurrentAccount
     * before touching UI state.
     */
    @Volatile private var accountDestroyed = false

    /**
     * Set when secure storage cannot be opened or a write fails, and nothing in this class clears
     * it. Once set, the receiver, connect, activate, refresh, polling and access checks all return
     * early.
     */
    @Volatile private var accountStorageFailed = false

    /**
     * Gates receiver registration and polling in onStart. closeAccountInMemory sets it back to
     * false, so a later onStart starts nothing.
     */
    private var storageReady = false

    internal var tunnelRuntime: TunnelRuntime = LiveTunnelRuntime

    /** Account network endpoints. */
    internal var accountIo: AccountIo = LiveAccountIo

    /** Session of the access check in flight, if any. */
    private var accessRequest: AccountSession? = null

    /** Session of the profile refresh in flight, if any. */
    private var refreshRequest: AccountSession? = null

    /** A refresh requested through a server poll is running; connecting waits for it. */
    private var ownerRefreshActive: Boolean = false

    /** Session of the new-locations lookup in flight, if any. */
    private var locationsRequest: AccountSession? = null

    /** Account session the shown connection state belongs to. */
    private var presentationSession: AccountSession? = null

    /** Owner token returned by the presentation view model. */
    private var presentationOwner: Long = 0

    /**
     * The view model outlives configuration changes. onDestroy hands it the shown state, and
     * restoreConnectionPresentation reads that state back after recreation.
     */
    private var connectionPresentation: ConnectionPresentationViewModel? = null

    /**
     * Bumped by every action that supersedes a pending connect: connect, disconnect, settings
     * changes, profile selection, activation and destruction. Example: connect moves it to 5 and
     * the user then changes DNS, moving it to 6, so a consent result that arrives for attempt 5
     * fails isCurrentConnection and is ignored.
     */
    private var connectionRevision: Long = 0

    /** Latest statistics session allowed to update the presentation. */
    private var statsRevision: Long = 0

    /**
     * Non-null only while collecting. startStats returns early while one exists, so at most one
     * collector runs.
     */
    private var statsCollector: StatsCollector? = null

    /**
     * The user's intent to be connected. It stays true from connect until disconnect, a denied
     * consent or a start failure, and both isCurrentConnection and the refresh poll read it.
     */
    private var connectionWanted: Boolean = false

    /**
     * The attempt waiting for the system VPN consent dialog. Any superseding action clears it, so
     * onVpnConsentResult then finds null and does nothing.
     */
    private var pendingConsent: ConnectionAttempt? = null
    
    /**
     * Set to the new accountEpoch on every invalidation, so observers can reset per-account state
     * when the account changes.
     */
    internal val tvSessionGeneration: MutableState<Long> = mutableStateOf(0L)

    /** Device-limit error offering devices to revoke. */
    internal val deviceLimit: MutableState<DeviceLimit?> = mutableStateOf(null)

    /**
     * Runs every 30 seconds while started. onStart removes any queued copy before posting, so only
     * one chain exists, and onStop removes it.
     */
    private val accessChecker = object : Runnable {
        override fun run() {
            checkAccessStillValid()
            // The repost comes after the check, so the interval is measured from the end of the
            // main-thread part; the network part runs on a worker.
            accessHandler.postDelayed(this, 30_000L)
        }
    }
    /**
     * Same pattern as accessChecker, with a 60-second interval for the server-requested refresh
     * poll.
     */
    private val refreshChecker = object : Runnable {
        override fun run() {
            pollLocationRefresh()
            accessHandler.postDelayed(this, 60_000L)
        }
    }
    /**
     * Handles the "state" extra of the broadcast registered in onStart. State strings other than
     * the three below are ignored.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent?) {
            // Once the activity is destroyed or storage has failed, service broadcasts no longer
            // change the screen.
            if (accountDestroyed || accountStorageFailed) return
            val state = intent?.getStringExtra("state") ?: return
            when (state) {
                "connected" -> {
                    // Connecting clears any shown message and starts collecting traffic
                    // statistics.
                    connState.value = state; message.value = null; startStats()
                }
                // A shown error stays until the user acts on it.
                "disconnected" -> {
                    stopStats()
                    if (connState.value != "error") {
                        connState.value = state; message.value = null
                    }
                }
                "error" -> {
                    val msg = intent.getStringExtra("error")
                    // A trial access message takes precedence over the service's own error text.
                    // The error is tied to the session currently shown, and showConnectionError
                    // keeps that session only if it is still current.
                    showConnectionError(subscription.value.trialAccessMessage ?: msg, presentationSession)
                    // For trial accounts a tunnel error may mean the trial ran out, so access is
                    // rechecked at once instead of waiting for the next 30-second tick.
                    if (subscription.value.trial != null) checkAccessStillValid()
                    stopStats()
                }
            }
        }
    }

    /**
     * The default starts a new thread for each task. Tasks run concurrently and are serialized
     * only where they take AccountMutationLock.
     */
    internal var accountWorker: (() -> Unit) -> Unit = { work -> Thread { work() }.start() }
    /**
     * The default shows a short Toast; every toast() call goes through here.
     */
    internal var userNotice: (String) -> Unit = { message ->
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
    /**
     * The default launches the consent intent through the registered vpnConsent launcher.
     */
    internal var launchConsent: (Intent) -> Unit = { intent -> vpnConsent.launch(intent) }

    /**
     * On television devices onCreate forces landscape and sets FLAG_SECURE, and startStats
     * collects nothing.
     */
    internal open val televisionMode: Boolean
        get() = TvPlatform.isTelevision(this)

    // ── состояние UI ────────────────────────────────────────────────────────
    private val storageProblem = mutableStateOf<String?>(null)
    /**
     * This class sets the values "disconnected", "connecting", "connected" and "error" and
     * compares them as plain strings.
     */
    internal val connState = mutableStateOf("disconnected")
    internal val hasProfile = mutableStateOf(false)
    internal val awaitingTrialProfile = mutableStateOf(false)
    internal val installationUsed = mutableStateOf(false)
    /**
     * Bumped by logout and saved across recreation.
     */
    internal val loginEntry = mutableStateOf(0)
    internal val message = mutableStateOf<String?>(null)
    internal val profiles = mutableStateOf<List<Profile>>(emptyList())
    /**
     * Can be negative; connect refuses to start while it is below zero.
     */
    internal val activeIdx = mutableStateOf(0)
    internal val newLocationHint = mutableStateOf<String?>(null)
    internal val subscription = mutableStateOf(BootstrapClient.UNKNOWN_SUBSCRIPTION)
    internal val uploadBps = mutableStateOf(0L)
    internal val downloadBps = mutableStateOf(0L)
    /**
     * -1 means no ping measured; stopStats resets it to -1.
     */
    internal val pingMs = mutableStateOf(-1)
    internal val sessionSeconds = mutableStateOf(0L)
    internal val dnsPresetId = mutableStateOf(DnsPreset.CLOUDFLARE.id)
    internal val exclusions = mutableStateOf<List<String>>(emptyList())
    internal val autoConnect = mutableStateOf(false)
    internal val geoipRu = mutableStateOf(true)
    internal val updateInfo = mutableStateOf<Updater.UpdateInfo?>(null)

    /**
     * Recomputed from UpdateCoordinator on each read rather than stored.
     */
    internal val updateProgress: String?
        get() = updateInfo.value?.let { UpdateCoordinator.statusFor(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Not sensitive UI state; restored across recreation.
        loginEntry.value = savedInstanceState?.getInt(LOGIN_ENTRY_STATE) ?: 0
        // A null bundle makes the comparison false, so a fresh start begins with the flag cleared.
        installationUsed.value = savedInstanceState?.getBoolean(TRIAL_INSTALLATION_USED) == true
        if (televisionMode) {
            // On television the screen is locked to landscape, and FLAG_SECURE keeps the window
            // out of screenshots and non-secure displays.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Obtained before either early return, because both storage-failure branches call
        // discardConnectionPresentation, which requires this view model through checkNotNull.
        connectionPresentation = ViewModelProvider(this)[ConnectionPresentationViewModel::class.java]
        // A storage problem saved before recreation goes straight to the error screen without
        // opening storage again. The early return leaves vpnConsent unregistered and storageReady
        // false, so onStart also skips its work.
        savedInstanceState?.getString(PRIVATE_STORAGE_PROBLEM)?.let { problem ->
            discardConnectionPresentation()
            accountStorageFailed = true
            storageProblem.value = problem
            setContent { PrivateStorageScreen(problem) }
            return
        }
        try {
            // Called only to learn whether secure storage opens; storageReady becomes true only
            // when it does not throw.
            SecretPreferences.get(this)
            storageReady = true
        } catch (_: Exception) {
            discardConnectionPresentation()
            accountStorageFailed = true
            val message = "Не удалось открыть защищённое хранилище устройства."
            storageProblem.value = message
            setContent { PrivateStorageScreen(message) }
            return
        }
        // Profiles load before restoreConnectionPresentation, which captures the stored invite and
        // device to bind the presentation to this account.
        loadProfiles(); loadSettings(); restoreConnectionPresentation()

        // registerForActivityResult has to run before the activity reaches STARTED, which is why
        // it sits in onCreate and not in connect.
        vpnConsent = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { onVpnConsentResult(it.resultCode) }

        // The content reads storageProblem, so a later closeAccountInMemory switches to the error
        // screen without recreating the activity.
        setContent { storageProblem.value?.let { PrivateStorageScreen(it) } ?: FenvebexTheme { MainScreen(this@MainActivity) } }
        // Auto-connect fires only when a profile exists, the tunnel is not already running and the
        // restored state is not an error, so an error carried across recreation stays on screen.
        if (autoConnect.value && hasProfile.value && !tunnelRuntime.running) {
            if (connState.value != "error") connect()
        }
        // The update check runs on its own thread, and only a non-null result is posted to the UI.
        Thread {
            Updater.check("2.3.10")?.let { info ->
                runOnUiThread { updateInfo.value = info }
            }
        }.start()
        // Runs after profiles are loaded, because it decides from the loaded list.
        syncProfilesOnLaunch()
    }

    /** Refreshes a thin or unfinished catalog on launch; otherwise looks for new locations. */
    private fun syncProfilesOnLaunch() {
        // Counts profiles that QuickNodes does not mark as quick. Example: one imported profile
        // plus several quick ones gives 1, below 2, so a silent refresh runs instead of the
        // location check.
        val imported = profiles.value.count { !QuickNodes.isQuick(it) }
        if (hasProfile.value &&
            !ProfileStore.invite(this).isNullOrBlank() &&
            (imported < 2 || ProfileStore.needsProfileRefresh(this))
        ) {
            // A silent refresh shows no toasts and sends no receipt, because the receipt requires
            // a non-silent call.
            refreshProfiles(silent = true)
        } else {
            checkForNewLocations()
        }
    }

    /**
     * Compares the server's location ids with the ones already held and the ones announced before,
     * then refreshes silently when new ones appear.
     */
    private fun checkForNewLocations() {
        if (!hasProfile.value) return
        val session = captureAccountSession()
        if (session.invite.isNullOrBlank()) return
        // A lookup for an equal session already in flight is not started again.
        if (locationsRequest == session) return
        // Blank location ids are dropped; with none left there is nothing to compare against, so
        // the lookup is skipped.
        val current = profiles.value.map { it.locationId }.filter { it.isNotBlank() }.toSet()
        if (current.isEmpty()) return
        locationsRequest = session; accountWorker {
            // A network failure becomes an empty list, which ends the lookup quietly on the UI
            // thread.
            val fetched = runCatching { accountIo.locations() }.getOrDefault(emptyList())
            runOnUiThread {
                // The marker is cleared only when it still belongs to this lookup, so a newer
                // lookup's marker is kept.
                if (locationsRequest == session) locationsRequest = null
                if (!isCurrentAccount(session) || fetched.isEmpty()) return@runOnUiThread
                val tried = ProfileStore.triedLocations(this)
                // Example: current {a, b}, tried {c} and fetched {a, c, d} give added = [d].
                val added = fetched.map { it.id }.filterNot { it in current || it in tried }
                if (added.isEmpty()) return@runOnUiThread
                // Stored before the refresh, so the same location is not announced again even if
                // that refresh fails.
                ProfileStore.rememberTriedLocations(this, tried + added)
                val names = fetched.filter { it.id in added }.joinToString(", ") {
                    // The shown name falls back from label to city to id when one is blank.
                    it.label.ifBlank { it.city.ifBlank { it.id } }
                }
                newLocationHint.value = "Появилась новая локация: $names"
                // Silent, so the hint set just above is the only user-visible result.
                refreshProfiles(silent = true)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // When storage did not open nothing is registered, and onStop's catch covers the missing
        // receiver.
        if (!storageReady) return
        ContextCompat.registerReceiver(
            this, stateReceiver,
            IntentFilter("com.fenvebex.vpn.STATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The tunnel may have come up while the activity was stopped and its broadcast went
        // unseen, so the running flag is read directly.
        if (tunnelRuntime.running) { connState.value = "connected"; message.value = null; startStats() }
        // Removing before posting keeps a single chain for each runnable and makes the first check
        // run right away.
        accessHandler.removeCallbacks(accessChecker)
        accessHandler.post(accessChecker)
        accessHandler.removeCallbacks(refreshChecker)
        accessHandler.post(refreshChecker)
    }

    override fun onStop() {
        try {
            unregisterReceiver(stateReceiver)
        } catch (_: Throwable) {
            // The receiver is not registered when onStart returned early.
        }
        // Statistics stop while the activity is not visible; onStart restarts them when the tunnel
        // is running.
        stopStats()
        accessHandler.removeCallbacks(accessChecker)
        accessHandler.removeCallbacks(refreshChecker)
        super.onStop()
    }

    /**
     * Bound to the main looper, so both checker runnables run on the UI thread.
     */
    private val accessHandler = Handler(Looper.getMainLooper())
    /**
     * Prevents overlapping polls. It is only touched on the UI thread and is reset when the poll's
     * result is posted.
     */
    private var pollingRefresh = false

    /**
     * Sends pending refresh receipts again and asks the server whether it wants a profile refresh;
     * a positive reply starts a visible refresh tied to the returned operation id.
     */
    private fun pollLocationRefresh() {
        // Nothing is polled while a poll, a refresh or an activation is already running.
        if (accountDestroyed || accountStorageFailed ||
            pollingRefresh || refreshRequest != null || activationInvite != null) return
        val session = captureAccountSession()
        val code = session.invite?.takeIf { it.isNotBlank() } ?: return
        // The device id has to pass validDevice, because it becomes part of every report sent.
        val device = session.device?.takeIf { LocationRefreshReport.validDevice(it) } ?: return
        pollingRefresh = true
        // Runs on the executor that reportFinished and the refresh start reports also use.
        LocationRefreshApi.executor.execute {
            // Redelivers pending receipts, then polls for a server-requested refresh.
            val acknowledged = runCatching {
                // An account change before the work starts returns null, and the UI step then does
                // nothing.
                if (!isCurrentAccount(session)) return@runCatching null
                // At most five pending receipts are handled per poll. Each is first sent again as
                // "started" with zero counts and then as stored, and it is marked delivered only
                // after the second send succeeds; a failure skips just that receipt.
                RefreshReceipts.pending(applicationContext, code).take(5).forEach { pending ->
                    runCatching {
                        accountIo.reportLocation(
                            code,
                            pending.copy(
                                phase = "started",
                                offered = 0,
                                received = 0,
                                reason = "none",
                            ),
                        )
                    }
                    runCatching {
                        accountIo.reportLocation(code, pending)
                        RefreshReceipts.delivered(applicationContext, code, pending.id)
                    }
                }
                // The poll report carries an empty id. A reply accepted by validId is the
                // operation id, which is acknowledged with a "received" report; any exception in
                // the poll makes the whole result null.
                val poll = LocationRefreshReport(device, "", "poll")
                accountIo.reportLocation(code, poll)?.takeIf { LocationRefreshReport.validId(it) }
                    ?.also { accountIo.reportLocation(code, poll.copy(id = it, phase = "received")) }
            }.getOrNull()
            // The flag is cleared on the UI thread even when the poll failed, so the next tick can
            // poll again.
            runOnUiThread {
                pollingRefresh = false
                // The server-requested refresh starts only while the activity is visible and no
                // tunnel is running, wanted, awaiting consent, connecting or connected. The
                // acknowledged id becomes ownerOperation, which makes the refresh non-silent and
                // gives it a receipt.
                if (acknowledged != null &&
                    isCurrentAccount(session) &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                    !tunnelRuntime.running &&
                    !connectionWanted &&
                    pendingConsent == null &&
                    connState.value !in setOf("connecting", "connected")
                ) refreshProfiles(silent = false, ownerOperation = acknowledged)
            }
        }
    }

    /**
     * Only the login counter, the trial-used flag and any storage problem are saved, so recreation
     * can show the same error screen without opening storage.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(LOGIN_ENTRY_STATE, loginEntry.value)
        outState.putBoolean(TRIAL_INSTALLATION_USED, installationUsed.value)
        storageProblem.value?.let { outState.putString(PRIVATE_STORAGE_PROBLEM, it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Hands the shown connection state to the view model, then cancels all account work.
     */
    override fun onDestroy() {
        val retainedSession = presentationSession
        // The account binding is kept only across a configuration change while the shown session
        // is still current; otherwise the view model receives null.
        val retainedAccount = if (isChangingConfigurations &&
            retainedSession != null &&
            isCurrentAccount(retainedSession)
        ) {
            ConnectionPresentationViewModel.AccountBinding(retainedSession.invite, retainedSession.device)
        } else {
            null
        }

        // Called before invalidation, which clears presentationSession, and includes the owner
        // token from the last attach.
        connectionPresentation?.retainForConfiguration(
            presentationOwner,
            retainedAccount,
            connState.value,
            message.value,
        )

        // Cancel first: a redeemed worker must see destruction before touching UI state.
        accountDestroyed = true
        // The epoch bump makes every in-flight isCurrentAccount check fail, even for a worker that
        // already read accountDestroyed earlier.
        invalidateAccountWork()
        activationInvite = null
        // Abandons any pending connect attempt and stops statistics; the tunnel itself is not
        // stopped here.
        connectionRevision++; connectionWanted = false; stopStats()
        accessHandler.removeCallbacks(accessChecker)
        accessHandler.removeCallbacks(refreshChecker)
        super.onDestroy()
    }

    /**
     * Starts polling traffic figures for the running tunnel, tagged with the current
     * statsRevision.
     */
    private fun startStats() {
        // Skipped on television, while a collector already runs, or after destruction.
        if (televisionMode || statsCollector != null || accountDestroyed) return
        // stopStats bumps statsRevision, so every callback this collector posts after that is
        // dropped.
        val revision = statsRevision
        // Честный возраст текущей сессии (с момента коннекта), а не lifetime-счётчик фона.
        val since = FenvebexVpnService.connectedAtMs.takeIf { it > 0 } ?: System.currentTimeMillis()
        // The callback posts onto the UI thread and applies figures only while this revision is
        // current and the tunnel is running.
        statsCollector = StatsCollector(
            { up, down, ping, sess ->
                runOnUiThread {
                    // Queued telemetry from an older granted or stopped session is ignored.
                    if (
                        !accountDestroyed &&
                        revision == statsRevision &&
                        tunnelRuntime.running
                    ) {
                        uploadBps.value = up; downloadBps.value = down
                        pingMs.value = ping; sessionSeconds.value = sess
                    }
                }
            },
            since,
        ).also { it.start() }
    }

    /**
     * Clears the collector and resets the figures shown.
     */
    private fun stopStats() {
        // Bumped before the collector stops, so callbacks already queued are ignored too.
        statsRevision++
        statsCollector?.stop(); statsCollector = null
        uploadBps.value = 0; downloadBps.value = 0; pingMs.value = -1; sessionSeconds.value = 0
    }

    // ── настройки ───────────────────────────────────────────────────────────
    private fun loadSettings() {
        // Copies the stored settings into Compose state; each setter below writes storage first
        // and then state.
        dnsPresetId.value = Settings.dnsPreset(this).id
        exclusions.value = Settings.exclusions(this)
        autoConnect.value = Settings.autoConnect(this)
        geoipRu.value = Settings.geoipRu(this)
    }

    /**
     * Persists the choice and restarts a running tunnel so the new routing takes effect.
     */
    fun toggleGeoipRu(on: Boolean) {
        Settings.setGeoipRu(this, on); geoipRu.value = on
        applyConfigChange()
    }

    fun setDns(p: DnsPreset) {
        // Choosing the preset already active is a no-op and does not restart the tunnel.
        if (dnsPresetId.value == p.id) return
        Settings.setDnsPreset(this, p); dnsPresetId.value = p.id
        applyConfigChange()
    }

    /** Null — добавлено; иначе текст ошибки валидации для показа пользователю. */
    fun addExclusion(domain: String): String? {
        // Settings validates the domain and returns error text or null; only on success is the
        // list reloaded and the tunnel restarted.
        val err = Settings.addExclusion(this, domain)
        if (err == null) { exclusions.value = Settings.exclusions(this); applyConfigChange() }
        return err
    }

    fun removeExclusion(domain: String) {
        // The list is reloaded from Settings rather than edited in memory, so the screen shows
        // exactly what was stored.
        Settings.removeExclusion(this, domain)
        exclusions.value = Settings.exclusions(this)
        applyConfigChange()
    }

    fun addRuPreset() {
        // Adds the preset's domains in storage, then reloads the list and restarts a running
        // tunnel.
        Settings.addRussianPreset(this)
        exclusions.value = Settings.exclusions(this)
        applyConfigChange()
    }

    fun toggleAutoConnect(on: Boolean) {
        // Only persisted; the value is read at the next onCreate, and no running connection
        // changes.
        Settings.setAutoConnect(this, on); autoConnect.value = on
    }

    /** Сбрасывает ожидающее согласие и перезапускает работающий туннель с новыми настройками. */
    private fun applyConfigChange() {
        // The revision bump kills any in-flight attempt and the pending consent is dropped. A
        // running tunnel is restarted under a new attempt, while connectionWanted is left as it
        // was.
        connectionRevision++
        pendingConsent = null
        if (tunnelRuntime.running) restartTunnel()
    }

    // ── профили / VPN ───────────────────────────────────────────────────────
    private fun loadProfiles() {
        // Rebuilds the profile state from storage and derives the initial subscription shown
        // before any server reply.
        profiles.value = ProfileStore.profiles(this)
        activeIdx.value = ProfileStore.activeIndex(this)
        hasProfile.value = ProfileStore.hasProfile(this)
        // Awaiting a trial profile only applies while no profile is stored.
        awaitingTrialProfile.value = !hasProfile.value && ProfileStore.awaitingTrialProfile(this)
        // Shows a placeholder trial status until the server's reply arrives.
        if (awaitingTrialProfile.value && subscription.value.trial == null) {
            subscription.value = awaitingTrialStatus(BootstrapClient.UNKNOWN_SUBSCRIPTION)
        }
        // Initial reducer state before the asynchronous authority reply.
        if (hasProfile.value && !subscription.value.known) {
            // A recorded trial end date becomes a synthesized expired trial subscription, with the
            // date used as the expiry and the trial marked exhausted.
            ProfileStore.endedTrial(this)?.let { expiredAt ->
                subscription.value = BootstrapClient.Subscription(
                    "expired",
                    "trial",
                    expiredAt,
                    trial = TrialTraffic(expiredAt, true, null, null),
                )
            }
        }
    }

    /**
     * Reads the invite and device id from storage, so it can throw when storage fails; logout
     * wraps it in runCatching.
     */
    private fun captureAccountSession() = AccountSession(
        accountEpoch,
        ProfileStore.invite(this),
        ProfileStore.deviceId(this),
    )

    /**
     * Callable from worker threads. Any exception while reading storage counts as not current, so
     * a failing store cannot let stale work through.
     */
    internal fun isCurrentAccount(session: AccountSession): Boolean {
        if (accountDestroyed || accountStorageFailed) return false
        return try {
            accountEpoch == session.epoch &&
                ProfileStore.invite(this) == session.invite &&
                ProfileStore.deviceId(this) == session.device
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * The code being redeemed. While it is non-null, refreshes, polls and access checks are
     * skipped, and discardStaleRedeem treats this code as still wanted.
     */
    private var activationInvite: String? = null

    /**
     * Clears every in-flight marker so new requests can start, and bumps the epoch so replies to
     * the old requests are dropped. resetSubscription false keeps the shown status, as activate
     * does while awaiting a trial profile and the profile refresh does.
     */
    private fun invalidateAccountWork(resetSubscription: Boolean = true) {
        accountEpoch++
        deviceLimit.value = null
        // Given the new epoch value, so it changes on every invalidation.
        tvSessionGeneration.value = accountEpoch
        presentationSession = null
        accessRequest = null
        refreshRequest = null
        ownerRefreshActive = false
        locationsRequest = null
        pendingConsent = null
        newLocationHint.value = null
        checks.value = emptyList()
        checksRunning.value = false
        if (resetSubscription) subscription.value = BootstrapClient.UNKNOWN_SUBSCRIPTION
    }

    /**
     * Runs on a worker and holds AccountMutationLock, so a flush never interleaves with a redeem
     * or revoke.
     */
    private fun flushQueuedRevocations() {
        accountWorker {
            try {
                synchronized(AccountMutationLock) {
                    accountIo.flushRevocations(this)
                }
            } catch (_: Throwable) {
                // Queued revocations stay queued for a later flush.
            }
        }
    }

    /**
     * Resets account state only in memory, because the store is what failed. It also switches the
     * screen to the error view through storageProblem. Only accessChecker is removed; the refresh
     * poll keeps ticking but returns early because accountStorageFailed is now set.
     */
    private fun closeAccountInMemory(problem: String) {
        invalidateAccountWork()
        activationInvite = null
        connectionWanted = false
        storageReady = false
        accountStorageFailed = true
        accessHandler.removeCallbacks(accessChecker)
        profiles.value = emptyList()
        activeIdx.value = 0
        hasProfile.value = false
        message.value = problem
        storageProblem.value = problem
        toast(problem)
    }

    /** Подключается к выбранному профилю, если аккаунт и пробный доступ это позволяют. */
    fun connect() {
        // Does nothing without a profile, with a negative active index, after destruction or after
        // a storage failure.
        if (!hasProfile.value || activeIdx.value < 0 || accountDestroyed || accountStorageFailed) return
        // A trial gate shows the trial message as an error and rechecks access instead of starting
        // the tunnel.
        if (subscription.value.trialGate) {
            showConnectionError(
                subscription.value.trialAccessMessage ?: "Пробное подключение приостановлено.",
                captureAccountSession(),
            )
            checkAccessStillValid()
            return
        }
        // While a server-requested refresh runs, connect is refused with a notice, so the profiles
        // are not replaced under a new tunnel.
        if (ownerRefreshActive) {
            toast("Обновляем список локаций. Подключение будет доступно через несколько секунд.")
            return
        }
        // The new revision supersedes any earlier attempt before prepareAndStart records it.
        connectionRevision++; connectionWanted = true
        prepareAndStart()
    }

    fun disconnect() {
        connectionRevision++; connectionWanted = false; pendingConsent = null
        stopTunnel()
    }

    /**
     * Stops the tunnel and resets the shown state without changing connectionWanted; disconnect
     * and restartTunnel set that themselves.
     */
    private fun stopTunnel() {
        tunnelRuntime.stop(this)
        connState.value = "disconnected"
        stopStats()
    }

    /**
     * Callers bump connectionRevision first, so prepareAndStart records the new revision and an
     * earlier consent result is ignored.
     */
    private fun restartTunnel() {
        stopTunnel()
        connectionWanted = true
        connState.value = "connecting"
        prepareAndStart()
    }

    /**
     * Blocks the worker thread until commit has run on the UI thread. Because
     * redeemThisInstallation calls this while holding AccountMutationLock, the lock also covers
     * the commit. The latch is released in finally, so an exception in commit does not leave the
     * worker waiting.
     */
    private fun commitAccountReply(commit: () -> Unit) {
        val finished = CountDownLatch(1)
        runOnUiThread {
            try { commit() } finally { finished.countDown() }
        }
        finished.await()
    }

    /**
     * Runs on a worker and holds AccountMutationLock for the whole exchange, so redeems, revokes
     * and revocation flushes never overlap. It returns without calling commit whenever the account
     * changes between network steps.
     */
    private fun redeemThisInstallation(
        code: String,
        session: AccountSession,
        installation: String,
        replace: Boolean = false,
        replaceDevice: String? = null,
        commit: (BootstrapClient.RedeemResult) -> Unit,
    ) {
        synchronized(AccountMutationLock) {
            // Read before the flush, because the flush may clear the queued revocation this flag
            // depends on.
            val revocationPending = ProfileStore.hasPendingRevocation(this, code)
            accountIo.flushRevocations(this)
            if (!isCurrentAccount(session)) return
            // A device the user chose to unlink is revoked before this installation redeems.
            replaceDevice?.let { device ->
                accountIo.revoke(code, device)
                if (!isCurrentAccount(session)) return
            }
            // Replace the existing device on refresh or while a revocation for this code is queued.
            val replaceDevices = replace || revocationPending
            // The device name is the manufacturer, the model and the first four characters of the
            // installation id in upper case; for an id starting "ab12" the suffix is "AB12".
            val deviceName = ("${Build.MANUFACTURER} ${Build.MODEL} · " +
                installation.take(4).uppercase())
            // The stored device id belongs to this code only when the session's invite matches.
            val knownDevice = session.device.takeIf { session.invite == code }.orEmpty()
            val reply = try {
                accountIo.redeem(
                    code,
                    deviceName,
                    installation,
                    knownDevice,
                    replaceDevices,
                )
            } catch (e: BootstrapClient.TooManyDevicesException) {
                // On refresh, free only this installation's own device slot and retry once.
                if (!replace || knownDevice.isBlank() ||
                    e.devices.none { it.deviceId == knownDevice }
                ) throw e
                // The account is checked again before each extra network step; an exception from
                // the retry redeem propagates to the caller.
                if (!isCurrentAccount(session)) return
                accountIo.revoke(code, knownDevice)
                if (!isCurrentAccount(session)) return
                accountIo.redeem(code, deviceName, installation, knownDevice, replaceDevices)
            }
            // Runs commit on the UI thread, with the worker waiting for it.
            commitAccountReply { commit(reply) }
        }
    }

    /**
     * A redeem that finished after the account moved on still created a device on the server.
     * Unless that code is being activated or is the stored invite, the device is queued for
     * revocation and flushed.
     */
    private fun discardStaleRedeem(code: String, reply: BootstrapClient.RedeemResult) {
        if (reply.deviceId.isBlank()) return
        if (activationInvite != code && ProfileStore.invite(this) != code) {
            ProfileStore.queueRevocation(this, code, reply.deviceId)
            flushQueuedRevocations()
        }
    }

    /** Стучимся на бутстрап, получаем живые ссылки. [replaceDevice] — отвязать этот и зайти. */
    fun activate(invite: String) = activate(invite, null)

    /**
     * replaceDevice names a device to revoke before this installation redeems, as offered by the
     * device-limit state.
     */
    fun activate(invite: String, replaceDevice: String?) = activate(invite, replaceDevice, true)

    /**
     * Redeems the invite for this installation, stores the returned profiles and connects when
     * connectAfter is true and nothing intervened.
     */
    private fun activate(invite: String, replaceDevice: String?, connectAfter: Boolean) {
        if (accountDestroyed || accountStorageFailed) return
        val code = invite.trim()
        // A blank code after trimming only shows a prompt to sign in by email again.
        if (code.isEmpty()) { message.value = "Войдите по почте ещё раз."; return }
        // While a trial profile is awaited the trial status stays on screen during activation.
        invalidateAccountWork(resetSubscription = !awaitingTrialProfile.value)
        activationInvite = code
        connectionRevision++
        val operation = connectionRevision
        connectionWanted = connectAfter
        val session = captureAccountSession()
        // Failing to read the installation id closes the account in memory, because nothing could
        // be stored.
        val installation = try {
            ProfileStore.installationID(this)
        } catch (_: Exception) {
            disconnect()
            closeAccountInMemory("Не удалось безопасно сохранить вход в аккаунт.")
            return
        }
        message.value = "Активирую профиль…"
        // "connecting" shows even when connectAfter is false; the commit resets it to
        // "disconnected" when it does not start the tunnel.
        connState.value = "connecting"
        accountWorker {
            try {
                redeemThisInstallation(
                    code,
                    session,
                    installation,
                    replaceDevice = replaceDevice,
                ) { res ->
                    if (!isCurrentAccount(session)) {
                        discardStaleRedeem(code, res)
                        return@redeemThisInstallation
                    }
                    try {
                        // Saved before invalidation, so the session that prepareAndStart captures
                        // afterwards already holds the new invite and device.
                        ProfileStore.save(
                            this, res.profiles, code, res.deviceId, true,
                        )
                        activationInvite = null
                        invalidateAccountWork()
                        loadProfiles()
                        message.value = null
                        // Connects only if no other action bumped the revision, the user still
                        // wants a connection and an active profile exists.
                        if (connectionRevision == operation &&
                            connectionWanted &&
                            activeIdx.value >= 0
                        ) prepareAndStart() else connState.value = "disconnected"
                    } catch (_: Exception) {
                        // A failed save stops any connection and closes the account in memory.
                        disconnect()
                        closeAccountInMemory("Не удалось сохранить профиль в защищённом хранилище.")
                    }
                }
            } catch (e: Exception) {
                // For quota or expiry errors, the subscription decides whether a trial login is kept.
                val errorCode = (e as? BootstrapClient.BootstrapException)?.errorCode
                // The subscription is fetched on the worker before moving to the UI thread. For
                // trial_quota_exhausted any reply is kept, including the UNKNOWN fallback when the
                // fetch fails; for subscription_expired only a reply carrying trial data is kept.
                val observed = if (errorCode == "trial_quota_exhausted" || errorCode == "subscription_expired") {
                    runCatching { accountIo.subscription(code) }
                        .getOrDefault(BootstrapClient.UNKNOWN_SUBSCRIPTION)
                        .takeIf { errorCode == "trial_quota_exhausted" || it.trial != null }
                } else {
                    null
                }
                runOnUiThread {
                    if (!isCurrentAccount(session)) return@runOnUiThread
                    activationInvite = null
                    connectionWanted = false
                    when {
                        // Without a profile, trial_device_used marks this installation as having
                        // used its trial.
                        !hasProfile.value && errorCode == "trial_device_used" -> {
                            installationUsed.value = true
                            connState.value = "disconnected"
                        }
                        // A trial that is not revoked is kept as an account without profiles, so
                        // its status can be polled.
                        !hasProfile.value && observed != null &&
                            observed.trial?.accessState != "revoked" ->
                            keepUnconfiguredTrial(code, observed)
                        else -> {
                            if (e is BootstrapClient.TooManyDevicesException) {
                                // Keeps the server's device list, so activate(invite,
                                // replaceDevice) can be called with one of those devices.
                                deviceLimit.value = DeviceLimit(code, session, e)
                            }
                            showConnectionError(e.message, session)
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the final receipt and then delivers it on the refresh executor. If storing fails the
     * reservation is released; if delivery fails the stored receipt stays for the poll to send
     * again.
     */
    private fun reportFinished(code: String, report: LocationRefreshReport?) {
        report ?: return
        val context = applicationContext
        try { RefreshReceipts.finish(context, code, report) } catch (_: Throwable) {
            RefreshReceipts.release(report.id)
        }
        LocationRefreshApi.executor.execute {
            try {
                accountIo.reportLocation(code, report)
                RefreshReceipts.delivered(context, code, report.id)
            } catch (_: Throwable) { /* receipt remains for redelivery */ }
        }
    }

    /**
     * Redeems the invite again for this installation and replaces the stored profiles.
     * [ownerOperation] ties the refresh to an operation requested through the server poll.
     */
    internal fun refreshProfiles(
        silent: Boolean,
        ownerOperation: String? = null,
    ) {
        // A refresh needs a stored invite; a non-silent call without one tells the user.
        if (accountDestroyed || accountStorageFailed) return
        val session = captureAccountSession()
        val code = session.invite?.takeIf { it.isNotBlank() } ?: run {
            if (!silent) toast("Нет сохранённого кода")
            return
        }
        // A refresh for an equal session, or any activation in progress, makes this call a no-op.
        if (refreshRequest == session || activationInvite != null) return
        // Only non-silent refreshes with a valid device get a receipt: a server-requested one gets
        // "started" with the operation id, and a user-started one gets a manual report.
        val receipt = session.device
            ?.takeIf { !silent && LocationRefreshReport.validDevice(it) }
            ?.let { device ->
                ownerOperation?.let {
                    LocationRefreshReport(device, it, "started")
                } ?: LocationRefreshReport.manual(device)
            }
        receipt?.let { start ->
            var reserved = false
            // A failure to reserve counts as not reserved. An owner-requested refresh then stops,
            // while a manual one goes on; the start report is sent fire-and-forget.
            try { reserved = RefreshReceipts.begin(this, code, start) } catch (_: Throwable) {}
            if (!reserved && ownerOperation != null) return
            LocationRefreshApi.executor.execute { try { accountIo.reportLocation(code, start) } catch (_: Throwable) {} }
        }
        val installation = try {
            val id = ProfileStore.installationID(this)
            // Marks the refresh pending so an interrupted one is repeated on the next launch.
            if (ownerOperation == null) ProfileStore.markProfileRefreshPending(
                this, code, session.device,
            )
            id
        } catch (_: Exception) {
            // If the installation id cannot be read, the receipt is closed as failed and the
            // refresh ends.
            reportFinished(code, receipt?.copy(phase = "failed", reason = "unknown"))
            val problem = "Не удалось безопасно сохранить обновление профилей. Попробуйте позже."
            message.value = problem
            toast(problem)
            return
        }

        // The in-flight marker is set only after the checks above pass.
        refreshRequest = session
        ownerRefreshActive = ownerOperation != null
        if (!silent) toast("Обновляю профили…")
        // Both are captured so the tunnel restarts only if it was running when the refresh began
        // and no other action bumped the revision since.
        val wasRunning = tunnelRuntime.running
        val operation = connectionRevision
        accountWorker {
            // Tracks whether a final report was already sent, so each run sends only one: from the
            // commit, from the catch, or from the finally fallback.
            var commitReported = false
            try {
                try {
                    redeemThisInstallation(code, session, installation, replace = true) { res ->
                        if (refreshRequest == session) refreshRequest = null
                        if (!isCurrentAccount(session)) {
                            discardStaleRedeem(code, res)
                            return@redeemThisInstallation
                        }
                        try {
                            ProfileStore.refresh(
                                this, res.profiles, res.deviceId, true,
                            )
                            // The final report is built from the reply and sent before
                            // invalidation.
                            val finished = receipt?.applied(res)
                            reportFinished(code, finished)
                            commitReported = true
                            // Saved because invalidateAccountWork clears the hint.
                            val hint = newLocationHint.value
                            invalidateAccountWork(resetSubscription = false)
                            // A silent refresh keeps the new-location hint that started it.
                            if (silent) newLocationHint.value = hint
                            loadProfiles()
                            // A recorded trial end triggers an access check, which can clear the
                            // record once access is back.
                            ProfileStore.endedTrial(this)?.let { checkAccessStillValid() }
                            // When the server issued a different device id, the old device is
                            // queued for revocation and flushed.
                            if (!session.device.isNullOrBlank() &&
                                session.device != res.deviceId
                            ) {
                                ProfileStore.queueRevocation(
                                    this, code, session.device,
                                )
                                flushQueuedRevocations()
                            }
                            if (!silent) {
                                // Example: received 3 of 5 offered gives the partial message "3 of
                                // 5". Otherwise the count is finished.received or, without a
                                // receipt, the number of distinct location ids in the new
                                // profiles.
                                val status = if (finished != null && finished.phase == "partial") {
                                    "Получено локаций: ${finished.received} из ${finished.offered}. Остальные профили сейчас недоступны."
                                } else {
                                    "Локации обновлены: ${finished?.received ?: res.profiles.map { it.locationId }.distinct().size}"
                                }
                                newLocationHint.value = status
                                toast(status)
                            }
                            // The running tunnel is restarted on the new profiles only when
                            // nothing has superseded it in the meantime.
                            if (wasRunning &&
                                operation == connectionRevision && tunnelRuntime.running
                            ) {
                                restartTunnel()
                            }
                        } catch (_: Exception) {
                            disconnect()
                            closeAccountInMemory("Не удалось сохранить профили в защищённом хранилище.")
                        }
                    }
                } catch (e: Exception) {
                    // Reports the failure only if the commit had not already sent its final
                    // report.
                    if (!commitReported) {
                        reportFinished(code, receipt?.failed(e))
                        commitReported = true
                    }
                    runOnUiThread {
                        // Runs even when the account changed, so the marker never blocks later
                        // refreshes.
                        if (refreshRequest == session) refreshRequest = null
                        if (!isCurrentAccount(session)) return@runOnUiThread
                        if (!silent) {
                            val status = e.message ?: "Не удалось обновить локации."
                            newLocationHint.value = status
                            toast(status)
                        }
                    }
                }
            } finally {
                // Covers redeems that returned without calling commit or without throwing, closing
                // the receipt as failed.
                if (!commitReported) {
                    reportFinished(
                        code,
                        receipt?.copy(
                            phase = "failed",
                            reason = "unknown",
                        ),
                    )
                }
                runOnUiThread {
                    // For an account that is no longer current, invalidation already cleared the
                    // flag.
                    if (isCurrentAccount(session)) ownerRefreshActive = false
                }
            }
        }
    }

    /** Ставит скачанное обновление на установку, иначе начинает его загрузку. */
    fun doUpdate() {
        // Starts the installer once a download is ready; otherwise starts the download through
        // UpdateCoordinator.
        val u = updateInfo.value ?: return
        val ready = UpdateCoordinator.readyFor(u)
        if (ready != null) {
            // The installer is only started while the activity is visible.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
                isDestroyed
            ) return
            try { Updater.install(this, ready) } catch (_: Throwable) {
                toast("Не удалось. Попробуйте ещё раз.")
            }
            // The download is not restarted when an installer exists but the activity is not
            // visible.
            return
        }
        UpdateCoordinator.start(applicationContext, u)
    }

    /**
     * Every notice in this class goes through userNotice.
     */
    private fun toast(msg: String) {
        userNotice(msg)
    }

    /** Выбрать предпочтительный сервер (index). Если туннель живёт — переподключаемся туда. */
    fun selectProfile(index: Int) {
        // The profile is read from storage rather than from state; an index out of range does
        // nothing.
        val p = ProfileStore.profiles(this).getOrNull(index) ?: return
        // Supersedes any pending attempt or consent before the active profile changes.
        connectionRevision++; pendingConsent = null
        ProfileStore.setActive(this, index)
        activeIdx.value = index
        val label = Locations.titleOf(p) + " · " + Locations.protocolLabel(p.kind)
        // A running tunnel reconnects to the new profile; otherwise only the selection changes.
        if (tunnelRuntime.running) {
            toast("Переключаю на $label…")
            restartTunnel()
        } else {
            message.value = null
            toast("Выбрано: $label")
        }
    }

    /**
     * Signs out: stops the tunnel, queues revocation of this device, clears stored account data
     * and flushes the queue.
     */
    fun logout() {
        // Captured before invalidation and disconnect, and wrapped because reading storage can
        // throw.
        val captured = runCatching { captureAccountSession() }
        var queued = false
        // These run even when the capture failed, so the tunnel always stops.
        invalidateAccountWork()
        activationInvite = null
        disconnect()
        try {
            // Rethrows a capture failure into the catch below, which closes the account in memory.
            val session = captured.getOrThrow()
            // The revocation is queued before local data is cleared and flushed afterwards.
            session.invite?.takeIf(String::isNotBlank)?.let { invite ->
                session.device?.takeIf(String::isNotBlank)?.let { device ->
                    ProfileStore.queueRevocation(this, invite, device)
                    queued = true
                }
            }
            // Clearing comes after queueing, so the pending revocation is not lost along with the
            // account data.
            ProfileStore.clear(this)
            installationUsed.value = false
            // Bumped so the login screen starts fresh.
            loginEntry.value += 1
            loadProfiles(); message.value = "Вы вышли из аккаунта."
        } catch (_: Exception) {
            closeAccountInMemory(
                "Не удалось безопасно сохранить выход из аккаунта. Подключение остановлено."
            )
            // A revocation queued before the clear failed is still flushed.
            if (queued) flushQueuedRevocations()
            return
        }
        flushQueuedRevocations()
    }

    /** Открывает личный кабинет для продления подписки. */
    internal fun openRenew() {
        // A blank renew URL from the subscription falls back to the built-in cabinet address.
        val url = subscription.value.renewUrl.ifBlank {
            "https://account-portal.example/cabinet.html"
        }
        try {
            // With no activity able to open the URL, the address is shown in the message instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            message.value = "Войдите в личный кабинет по почте."
        } catch (_: Throwable) {
            message.value = "Не удалось открыть браузер. Кабинет: $url"
        }
    }

    /** Жёсткий выход: останавливаем туннель и стираем данные аккаунта. */
    private fun kickOut(reason: String) {
        // Like logout, but no revocation is queued, the login counter is not bumped and the reason
        // is shown as the message.
        invalidateAccountWork()
        activationInvite = null
        disconnect()
        try {
            ProfileStore.clear(this)
            loadProfiles(); message.value = reason
        } catch (_: Exception) {
            closeAccountInMemory("Доступ к устройству закрыт. Не удалось безопасно сохранить выход из аккаунта.")
        }
    }

    /**
     * Uses the server's reply when it carries trial data; otherwise builds an unknown trial status
     * around the stored trial date, or an empty date when none is stored.
     */
    private fun awaitingTrialStatus(observed: BootstrapClient.Subscription) =
        if (observed.trial != null) observed else BootstrapClient.Subscription(
            "unknown",
            "trial",
            trial = TrialTraffic(
                ProfileStore.unconfiguredTrialDate(this).orEmpty(),
                null,
                null,
                null,
            ),
        )

    /** Remembers a trial account that has no profile yet, so its status can be polled. */
    internal fun keepUnconfiguredTrial(code: String, observed: BootstrapClient.Subscription) {
        // Only applies while no profile exists, and not after destruction or a storage failure.
        if (accountDestroyed || accountStorageFailed || hasProfile.value) return
        try {
            // Stored before any state changes; a storage failure closes the account in memory
            // instead.
            ProfileStore.keepTrialAccount(this, code, observed.trial?.expiresAt.orEmpty())
        } catch (_: Exception) {
            closeAccountInMemory("Не удалось сохранить вход в защищённом хранилище.")
            return
        }
        // Invalidation resets the subscription, and the trial status is then set from the server's
        // reply.
        invalidateAccountWork()
        activationInvite = null
        connectionWanted = false
        connState.value = "disconnected"
        message.value = null
        subscription.value = awaitingTrialStatus(observed)
        awaitingTrialProfile.value = true
    }

    /**
     * Polls the subscription of a trial account without profiles, and activates without connecting
     * once the trial has balance or is not a trial at all.
     */
    private fun checkUnconfiguredTrial(session: AccountSession, code: String) {
        accessRequest = session
        accountWorker {
            // A failed fetch becomes UNKNOWN_SUBSCRIPTION, which leaves the account waiting.
            val observed = runCatching { accountIo.subscription(code) }.getOrDefault(BootstrapClient.UNKNOWN_SUBSCRIPTION)
            runOnUiThread {
                if (accessRequest == session) accessRequest = null
                if (!isCurrentAccount(session)) return@runOnUiThread
                if (observed.trial?.accessState == "revoked") {
                    kickOut("Доступ отозван. Обратитесь в поддержку.")
                    return@runOnUiThread
                }
                // An active or expiring status that is not gated activates when there is no trial
                // or available balance is above zero. Example: an available balance of 0 keeps the
                // account waiting.
                if (observed.status in setOf("active", "expiring") && !observed.trialGate) {
                    val observedTrial = observed.trial
                    if (observedTrial == null || (observedTrial.balance?.available ?: 0L) > 0L) {
                        activate(code, replaceDevice = null, connectAfter = false)
                        return@runOnUiThread
                    }
                }
                // For an unknown reply the previous trial is kept, with exhausted and balance
                // cleared so old figures are not shown.
                val trial = subscription.value.trial
                subscription.value = when {
                    observed.known -> awaitingTrialStatus(observed)
                    trial != null ->
                        subscription.value.copy(
                            trial = trial.copy(exhausted = null, balance = null),
                        )
                    else -> awaitingTrialStatus(observed)
                }
            }
        }
    }

    /** Фоновая сверка с бутстрапом: мёртвый код / отвязанное устройство → сразу на экран входа. */
    private fun checkAccessStillValid() {
        // Every call flushes queued revocations first, so the periodic check also retries them.
        if (accountDestroyed || accountStorageFailed) return
        flushQueuedRevocations()
        val session = captureAccountSession()
        val code = session.invite?.takeIf { it.isNotBlank() } ?: return
        val device = session.device
        // Skipped while a check for an equal session or an activation is running.
        if (accessRequest == session || activationInvite != null) return
        // Trial accounts without profiles take the subscription-only path.
        if (awaitingTrialProfile.value) {
            checkUnconfiguredTrial(session, code)
            return
        }
        // The device check needs both a stored device id and a profile.
        if (device.isNullOrBlank() || !hasProfile.value) return
        accessRequest = session
        accountWorker {
            // The subscription is fetched independently of the device lookup; a failure leaves it
            // null.
            val observed: BootstrapClient.Subscription? = runCatching { accountIo.subscription(code) }.getOrNull()
            var deviceActive: Boolean? = null
            val kickReason = try {
                // The device counts as active only when it is listed and its status is not
                // "revoked".
                val info = accountIo.devices(code).firstOrNull { it.deviceId == device }
                val active = info != null && info.status != "revoked"
                deviceActive = active
                if (active) {
                    null
                } else {
                    // For an inactive device with an expired subscription, no kick happens unless
                    // the trial is exhausted, not blocked and not past its term. Example:
                    // exhausted true, accessBlocked false and pastTerm false give a kick reason.
                    val trial = observed?.trial
                    if (observed != null && observed.expired &&
                        (trial == null || trial.exhausted != true || trial.accessBlocked ||
                            trial.pastTerm() == true)
                    ) null
                    else "Доступ к этому устройству отозван. Войдите заново."
                }
            } catch (_: BootstrapClient.CodeInvalidException) {
                deviceActive = false
                if (observed == null || !observed.expired) "Доступ неактивен. Войдите заново."
                else null
            } catch (_: Exception) { null }
            runOnUiThread {
                if (accessRequest == session) accessRequest = null
                if (!isCurrentAccount(session)) return@runOnUiThread
                // A recorded trial end with access now restored depends on the device: unknown
                // waits for the next check, inactive starts a silent refresh for a new device, and
                // active clears the record.
                val endedTrial = ProfileStore.endedTrial(this)
                if (endedTrial != null && observed != null && observed.known &&
                    !observed.expired && !observed.trialGate
                ) {
                    // The trial ended but access is back: keep this device or fetch a new one.
                    if (deviceActive == null) return@runOnUiThread
                    if (deviceActive == false) {
                        refreshProfiles(silent = true)
                        return@runOnUiThread
                    }
                    ProfileStore.clearEndedTrial(this)
                }
                // A known reply replaces the subscription. Otherwise the trial is kept with status
                // "expired" if gated or "unknown" if not, and its balance is cleared.
                if (observed != null && observed.known) subscription.value = observed
                else {
                    val current = subscription.value
                    current.trial?.let { trial ->
                        subscription.value = current.copy(
                            status = if (current.trialGate) "expired" else "unknown",
                            trial = trial.copy(exhausted = null, balance = null),
                        )
                    }
                }
                val observedTrial = observed?.trial
                // Only the first matching case runs, in this order: revoked trial, trial past its
                // term, device kick, trial gate, expired subscription.
                when {
                    observedTrial?.accessState == "revoked" ->
                        kickOut("Доступ к аккаунту отозван. Откройте личный кабинет для связи с поддержкой.")
                    observedTrial != null && observedTrial.pastTerm() == true -> {
                        ProfileStore.recordEndedTrial(this, observedTrial.expiresAt)
                        if (connectionWanted || tunnelRuntime.running || pendingConsent != null) {
                            disconnect()
                        }
                    }
                    // An ended trial with an unknown reply suppresses the kick, so a temporary
                    // server failure does not sign the user out.
                    kickReason != null && (endedTrial == null || observed?.known == true) -> kickOut(kickReason)
                    observed != null && observed.trialGate -> {
                        // Read before disconnect() replaces the error state.
                        val wasError = connState.value == "error"
                        if (connectionWanted || tunnelRuntime.running || pendingConsent != null) {
                            disconnect()
                        }
                        if (wasError) showConnectionError(observed.trialAccessMessage, session)
                    }
                    observed != null && observed.expired -> {
                        // An account bound to an email is signed out; otherwise the tunnel is only
                        // stopped and the profiles stay.
                        if (ProfileStore.boundEmail(this, code) != null) {
                            kickOut(
                                observed.trialAccessMessage ?:
                                "Подписка неактивна. Продлите её на account-portal.example и войдите по почте."
                            )
                        } else {
                            disconnect()
                        }
                    }
                }
            }
        }
    }

    // ── диагностика подключения ─────────────────────────────────────────────
    internal val checks = mutableStateOf<List<Diagnostics.Check>>(emptyList())
    /**
     * Prevents a second diagnostics run while one is in progress.
     */
    internal val checksRunning = mutableStateOf(false)

    /** Прогоняет набор проверок в фоне; результат показываем в «Диагностике». */
    fun runDiagnostics() {
        // Runs the checks on a new thread with the tunnel state and ping captured on the UI
        // thread.
        if (checksRunning.value) return
        checksRunning.value = true
        val session = captureAccountSession()
        val tunnelOn = tunnelRuntime.running
        val ping = pingMs.value
        Thread {
            // A failing run shows an empty list.
            val result = runCatching { Diagnostics.run(this, tunnelOn, ping) }.getOrDefault(emptyList())
            runOnUiThread {
                // After an account change the result is dropped; invalidation has already reset
                // checks and checksRunning.
                if (!isCurrentAccount(session)) return@runOnUiThread
                checks.value = result; checksRunning.value = false
            }
        }.start()
    }

    fun copyDiagnostics() {
        val cb = getSystemService(ClipboardManager::class.java) ?: return
        // Copies the text form of the last results.
        cb.setPrimaryClip(ClipData.newPlainText("aegis-diag", Diagnostics.asText(checks.value)))
        toast("Скопировано")
    }

    fun copyPlain(label: String, text: String) {
        val cb = getSystemService(ClipboardManager::class.java) ?: return
        cb.setPrimaryClip(ClipData.newPlainText(label, text))
        toast("Скопировано")
    }

    /**
     * An attempt counts only while the user still wants a connection, its revision is the latest,
     * a profile exists and its session is current.
     */
    private fun isCurrentConnection(attempt: ConnectionAttempt) =
        connectionWanted && connectionRevision == attempt.revision &&
            hasProfile.value && isCurrentAccount(attempt.session)

    /**
     * Records the current revision and session. A non-null consent intent means the system must
     * approve first; null starts the tunnel right away.
     */
    private fun prepareAndStart() {
        val attempt = ConnectionAttempt(captureAccountSession(), connectionRevision)
        if (!isCurrentConnection(attempt)) return
        // Set before starting, so errors from this attempt are shown for this session.
        presentationSession = attempt.session
        try {
            val consent = tunnelRuntime.consent(this)
            if (consent != null) {
                pendingConsent = attempt
                launchConsent(consent)
            } else {
                startTunnel(attempt)
            }
        } catch (_: Exception) {
            reportConnectionFailure(attempt)
        }
    }

    /**
     * The pending attempt is cleared first so a duplicate result does nothing, and an attempt that
     * was superseded while the dialog was open is dropped.
     */
    private fun onVpnConsentResult(resultCode: Int) {
        val attempt = pendingConsent ?: return
        pendingConsent = null
        if (!isCurrentConnection(attempt)) return
        if (resultCode == RESULT_OK) {
            startTunnel(attempt)
        } else {
            // A denied consent ends the wish to connect and shows why.
            connectionWanted = false
            connState.value = "disconnected"
            message.value = "Нужно разрешение системы на подключение"
        }
    }

    private fun startTunnel(attempt: ConnectionAttempt) {
        // Checked again because other actions may have run between the consent request and this
        // call.
        if (!isCurrentConnection(attempt)) return
        try {
            tunnelRuntime.start(this)
        } catch (_: Exception) {
            reportConnectionFailure(attempt)
        }
    }

    /** Shows a start failure while the attempt is still current. */
    private fun reportConnectionFailure(attempt: ConnectionAttempt) {
        // Failures from superseded attempts are not shown.
        if (!isCurrentConnection(attempt)) return
        pendingConsent = null; connectionWanted = false
        showConnectionError(
            subscription.value.trialAccessMessage
                ?: "Не удалось начать подключение. Повторите на главном экране.",
            attempt.session,
        )
        // For trial accounts the failure may come from the trial, so access is rechecked at once.
        if (subscription.value.trial != null) checkAccessStillValid()
    }

    /**
     * Shows an error that stays until the user acts. The shown session becomes null when the given
     * session is null or no longer current.
     */
    private fun showConnectionError(displayMessage: String?, session: AccountSession?) {
        if (accountDestroyed || accountStorageFailed) return
        connState.value = "error"
        message.value = displayMessage
        presentationSession = session?.takeIf(::isCurrentAccount)
    }

    /**
     * Attaches the view model to the current account and the running flag, then shows the state it
     * returns.
     */
    private fun restoreConnectionPresentation() {
        val session = captureAccountSession()
        val running = tunnelRuntime.running
        val state = checkNotNull(connectionPresentation).attach(
            ConnectionPresentationViewModel.AccountBinding(session.invite, session.device),
            running,
        )
        presentationOwner = state.owner
        presentationSession = session
        connState.value = state.state
        message.value = state.message
        // A running tunnel counts as wanted, so a later settings change or profile switch restarts
        // it.
        connectionWanted = running
    }

    private fun discardConnectionPresentation() {
        // Attaches without an account so the view model holds no account state; the returned owner
        // token is still kept for onDestroy.
        presentationOwner = checkNotNull(connectionPresentation).attach(null, false).owner
        presentationSession = null
    }

    /**
     * Holds what a device-limit error needs: the code, the session it came from and the server's
     * error with its device list.
     */
    internal class DeviceLimit(
        val code: String,
        val session: AccountSession,
        val error: BootstrapClient.TooManyDevicesException,
    )

    /**
     * Keys for the values saved in onSaveInstanceState and read back in onCreate.
     */
    private companion object {
        const val LOGIN_ENTRY_STATE = "login_entry"
        const val TRIAL_INSTALLATION_USED = "trial_installation_used"
        const val PRIVATE_STORAGE_PROBLEM = "private_storage_problem"
    }

}
