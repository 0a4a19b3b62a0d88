package com.fenvebex.vpn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

internal class MainActivityContent(
  private val activity: MainActivity,
) {
  @Composable
  operator fun invoke() {
    val televisionMode = activity.televisionMode
    // Read with .value rather than delegated, but the read still happens during composition, so a
    // change in generation recomposes this content.
    val tvSessionGeneration = activity.tvSessionGeneration.value
    val connState by activity.connState
    val hasProfile by activity.hasProfile
    val awaitingTrialProfile by activity.awaitingTrialProfile
    val installationUsed by activity.installationUsed
    val loginEntry by activity.loginEntry
    // Callbacks are remembered per activity so FenvebexApp gets the same lambda instances across
    // recompositions instead of new ones each pass.
    val onInstallationUsed = remember(activity) {
      { activity.installationUsed.value = true }
    }
    val onPrivacy = remember(activity) {
      activity::onPrivacy
    }
    val proxies by activity.profiles
    val activeIdx by activity.activeIdx
    // Read straight from ProfileStore on each recomposition rather than from observable state, so
    // a change alone does not trigger a redraw; null becomes an empty code.
    val refCode = ProfileStore.invite(activity).orEmpty()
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
    val onSubscribe = remember(activity) {
      activity::onSubscribe
    }
    val onManage = remember(activity) {
      activity::onManage
    }
    val onCycle = remember(activity) {
      activity::onCycle
    }
    val onPort = remember(activity) {
      activity::onPort
    }
    val onPromo = remember(activity) {
      activity::onPromo
    }
    val onBtc = remember(activity) {
      activity::onBtc
    }
    val onUsdt = remember(activity) {
      activity::onUsdt
    }
    val onCard = remember(activity) {
      activity::onCard
    }
    val onApply = remember(activity) {
      activity::onApply
    }
    val onToggleTunnel = remember(activity) {
      activity::onToggleTunnel
    }
    val onToggleAutoConnect = remember(activity) {
      activity::onToggleAutoConnect
    }
    val onToggleGeoip = remember(activity) {
      activity::onToggleGeoip
    }
    val onInstallUpdate = remember(activity) {
      activity::onInstallUpdate
    }
    // Refresh from the UI always passes manual = false.
    val onRefresh = remember(activity) {
      { activity.refreshProfiles(manual = false) }
    }
    val onEvent = remember(activity) {
      activity::onEvent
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
      onPrivacy = onPrivacy,
      profiles = proxies,
      activeIdx = activeIdx,
      refCode = refCode,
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
      onSubscribe = onSubscribe,
      onManage = onManage,
      onCycle = onCycle,
      onPort = onPort,
      onPromo = onPromo,
      onBtc = onBtc,
      onUsdt = onUsdt,
      onCard = onCard,
      onApply = onApply,
      onToggleTunnel = onToggleTunnel,
      onToggleAutoConnect = onToggleAutoConnect,
      onToggleGeoip = onToggleGeoip,
      onInstallUpdate = onInstallUpdate,
      onRefresh = onRefresh,
      onEvent = onEvent,
    )
    // The dialog shows only while deviceLimit holds an error; setting it to null on dismiss
    // removes the dialog on the next recomposition.
    activity.deviceLimit.value?.let { limit ->
      val onDismiss = remember(activity) {
        { activity.deviceLimit.value = null }
      }
      // Keyed on limit as well as activity, so a new limit error builds a fresh callback that
      // checks against that error, not an older one.
      val onDisconnectDevice = remember(activity, limit) {
        lambda@ { deviceId: String ->
          // Ignore stale dialogs and devices that are not part of this limit error
          if (activity.deviceLimit.value !== limit || !activity.isCurrentAccount(limit.session)) return@lambda
          // Only disconnects a device listed in this error, so a device id from some other source
          // is never sent to activate.
          if (limit.error.devices.none { it.deviceId == deviceId }) return@lambda
          // Retries activation with the invite code carried by the limit error, while
          // disconnecting the chosen device.
          activity.activate(inviteCode = limit.code, disconnectDeviceId = deviceId)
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
