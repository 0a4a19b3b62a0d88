/*
 * Bridges MainActivity state into the FenvebexApp composable: each recomposition reads the
 * activity's state holders, mostly through `by` delegation, which subscribes this composable to
 * their changes, and passes the plain values down. User actions go back to activity methods
 * through callbacks remembered against the activity instance. Data therefore flows one way:
 * activity state in, activity calls out. When deviceLimit holds an error, a DeviceLimitDialog is
 * composed after the main screen, and its disconnect action re-runs activation to replace a chosen
 * device.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/**
 * Holds only the activity; the invoke operator lets an instance be called like a composable
 * function inside a composition.
 */
internal class MainActivityContent(
  private val activity: MainActivity,
) {
  @Composable
  operator fun invoke() {
    val televisionMode = activity.televisionMode
    // Reading .value here subscribes this composition to the generation, so a change recomposes
    // the whole tree.
    val tvSessionGeneration = activity.tvSessionGeneration.value
    val connState by activity.connState
    val hasProfile by activity.hasProfile
    val awaitingTrialProfile by activity.awaitingTrialProfile
    val installationUsed by activity.installationUsed
    val loginEntry by activity.loginEntry
    // Callbacks are remembered per activity so FenvebexApp gets the same lambda instances across
    // recompositions instead of new ones each pass.
    // The used-trial card's "log in by e-mail" starts a fresh card, as a logout does.
    val onInstallationUsed = remember(activity) {
      { activity.installationUsed.value = false; activity.loginEntry.value += 1 }
    }
    val proxies by activity.profiles
    val activeIdx by activity.activeIdx
    // Read straight from ProfileStore on each recomposition rather than from a state holder, so an
    // update there shows only when something else recomposes; null becomes an empty string.
    val invite = ProfileStore.invite(activity).orEmpty()
    val msg by activity.message
    val checks by activity.checks
    val checksRunning by activity.checksRunning
    val newLoc by activity.newLocationHint
    val speedUp by activity.uploadBps
    val speedDown by activity.downloadBps
    val pingMs by activity.pingMs
    val elapsed by activity.sessionSeconds
    val dnsPreset by activity.dnsPresetId
    val excluded by activity.exclusions
    val autoConnect by activity.autoConnect
    val geoipRu by activity.geoipRu
    val update by activity.updateInfo
    val updateProgress = activity.updateProgress
    val subscription by activity.subscription
    val onActivate = remember(activity) {
      { invite: String -> activity.activate(invite) }
    }
    val onKeepTrial = remember(activity) {
      activity::keepUnconfiguredTrial
    }
    val onSelect = remember(activity) {
      activity::selectProfile
    }
    val onSetDns = remember(activity) {
      activity::setDns
    }
    val onAddExclusion = remember(activity) {
      activity::addExclusion
    }
    val onRemoveExclusion = remember(activity) {
      activity::removeExclusion
    }
    val onAddRuPreset = remember(activity) {
      activity::addRuPreset
    }
    val onRunDiagnostics = remember(activity) {
      activity::runDiagnostics
    }
    val onCopyDiagnostics = remember(activity) {
      activity::copyDiagnostics
    }
    val onLogout = remember(activity) {
      activity::logout
    }
    val onRenew = remember(activity) {
      activity::openRenew
    }
    // Reads connState.value at click time instead of the captured connState, since the remembered
    // lambda would otherwise keep the first value; "connected" or "connecting" disconnects, any
    // other value connects.
    val onToggleTunnel = remember(activity) {
      { if (activity.connState.value == "connected" || activity.connState.value == "connecting") activity.disconnect() else activity.connect() }
    }
    val onToggleAutoConnect = remember(activity) {
      activity::toggleAutoConnect
    }
    val onToggleGeoip = remember(activity) {
      activity::toggleGeoipRu
    }
    val onInstallUpdate = remember(activity) {
      activity::doUpdate
    }
    // Refresh from the UI always passes silent = false.
    val onRefresh = remember(activity) {
      { activity.refreshProfiles(silent = false) }
    }
    FenvebexApp(
      television = televisionMode,
      tvSessionGeneration = tvSessionGeneration,
      connState = connState,
      hasProfile = hasProfile,
      awaitingTrialProfile = awaitingTrialProfile,
      installationUsed = installationUsed,
      loginEntry = loginEntry,
      onInstallationUsed = onInstallationUsed,
      profiles = proxies,
      activeIdx = activeIdx,
      invite = invite,
      message = msg,
      checks = checks,
      checksRunning = checksRunning,
      newLocationHint = newLoc,
      uploadBps = speedUp,
      downloadBps = speedDown,
      pingMs = pingMs,
      elapsed = elapsed,
      dnsPresetId = dnsPreset,
      exclusions = excluded,
      autoConnect = autoConnect,
      geoipRu = geoipRu,
      updateInfo = update,
      updateProgress = updateProgress,
      subscription = subscription,
      onActivate = onActivate,
      onKeepTrial = onKeepTrial,
      onSelect = onSelect,
      onSetDns = onSetDns,
      onAddExclusion = onAddExclusion,
      onRemoveExclusion = onRemoveExclusion,
      onAddRuPreset = onAddRuPreset,
      onRunDiagnostics = onRunDiagnostics,
      onCopyDiagnostics = onCopyDiagnostics,
      onLogout = onLogout,
      onRenew = onRenew,
      onToggleTunnel = onToggleTunnel,
      onToggleAutoConnect = onToggleAutoConnect,
      onToggleGeoip = onToggleGeoip,
      onInstallUpdate = onInstallUpdate,
      onRefresh = onRefresh,
    )
    // The dialog and its remembered callbacks exist only while deviceLimit is non-null; once it is
    // cleared, the let block is skipped and they leave the composition.
    activity.deviceLimit.value?.let { limit ->
      val onDismiss = remember(activity) {
        { activity.deviceLimit.value = null }
      }
      // Keyed on limit as well, so each new limit error builds a fresh lambda capturing that
      // error's code, session and device list.
      val onDisconnectDevice = remember(activity, limit) {
        lambda@ { deviceId: String ->
          // Ignore stale dialogs and devices that are not part of this limit error
          if (activity.deviceLimit.value !== limit || !activity.isCurrentAccount(limit.session)) return@lambda
          // A device id missing from this error's list, for example one from an older dialog, is
          // ignored rather than sent.
          if (limit.error.devices.none { it.deviceId == deviceId }) return@lambda
          // Activation is retried with the code stored in the error, naming the device whose slot
          // the new activation should take.
          activity.activate(invite = limit.code, replaceDevice = deviceId)
        }
      }
      DeviceLimitDialog(
        error = limit.error,
        onDismiss = onDismiss,
        onDisconnectDevice = onDisconnectDevice,
      )
    }
  }
}
