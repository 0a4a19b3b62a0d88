/*
 * Drives the tunnel through the real MainActivity under Robolectric, with the VPN builder shadowed
 * and VpnDevice standing in for the device. Each test stores two VLESS profiles, launches the
 * activity through ActivityScenario and polls its state flows. Every poll first delivers the
 * intents queued for the service and runs the main looper, so the activity, the service and
 * LiveTunnelRuntime step forward together. A loopback ServerSocket plays the location's server, so
 * the url test can report a ping.
 */
package com.fenvebex.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.net.InetAddress
import java.net.ServerSocket
import libbox.BoxService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The tunnel through the real activity: its LiveTunnelRuntime, the service and the VPN device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class TunnelActivityTest {
    /**
     * An empty compose rule: the activity comes from ActivityScenario, and the rule serves only
     * for waiting and for finding nodes in it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    // The location's server, which the url test reaches for the ping.
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Before
    fun consentGranted() {
        // With a null prepare result VpnService.prepare returns null, which means consent is
        // already given, so connect needs no permission dialog.
        ShadowVpnService.setPrepareResult(null)
        // System animations off: the orb then draws still, and Compose can settle while connected.
        animationsOff()
    }

    @After
    fun closeServer() = server.close()

    private fun store(raw: String) {
        // Two locations, so the launch asks the backend for no fuller catalog.
        val profiles = listOf("msk", "spb").map { Profile("vless", it, raw, it, "RU", it) }
        ProfileStore.save(app, profiles, "INVITE", "device")
        ProfileStore.setActive(app, 0)
    }

    /**
     * A VLESS link without encryption that points at the loopback server socket's port.
     */
    private fun vless() = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:${server.localPort}?security=none"

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(): MainActivity {
        lateinit var activity: MainActivity
        // onActivity runs on the main thread and captures the launched instance for direct calls.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    /** Waits while the intents the activity sends reach the service. */
    private fun waitUntil(condition: () -> Boolean) = rule.waitUntil(15_000) {
        // Delivers pending service intents and idles the main looper before each check, so
        // progress happens while polling; waits at most 15 s.
        VpnDevice.deliver(app); shadowOf(Looper.getMainLooper()).idle(); condition()
    }

    @Test
    fun connectShowsStatsRestartsOnDnsChangeAndDisconnects() {
        store(vless())
        val a = launch()
        a.connect()
        // A positive ping proves the url test reached the loopback server.
        waitUntil { a.connState.value == "connected" && a.pingMs.value > 0 }
        assertTrue(a.uploadBps.value >= 0 && a.downloadBps.value >= 0)

        a.setDns(DnsPreset.ADGUARD)
        // Changing DNS while connected restarts the tunnel, so the state drops to connecting at
        // once.
        assertEquals("connecting", a.connState.value)
        // Connected again with the runtime running shows the restart completed.
        waitUntil { a.connState.value == "connected" && LiveTunnelRuntime.running }

        a.disconnect()
        waitUntil { a.connState.value == "disconnected" && !LiveTunnelRuntime.running }
    }

    @Test
    fun anExcludedAppReachesTheDeviceAndTheTunnelCore() {
        // The package must be installed so the excluded-app setting can resolve it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser" }
        })
        Settings.setAppExcluded(app, "org.example.browser", true)
        store(vless())
        val a = launch()
        a.connect()
        waitUntil { a.connState.value == "connected" }
        assertEquals(listOf("org.example.browser"), VpnDevice.excludedApps)
        val tun = BoxService.current!!.json.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("org.example.browser", tun.getJSONArray("exclude_package").getString(0))
    }

    @Test
    fun unrenderableProfileShowsTheServiceError() {
        // A raw string that is no link at all, so rendering fails inside the service.
        store("not a link")
        val a = launch()
        a.connect()
        waitUntil { a.connState.value == "error" }
        rule.onNodeWithText("не vless:// ссылка").assertExists()
        // The shown error survives recreating the activity.
        scenario.recreate()
        // After recreation the activity shows the same error text again.
        rule.onNodeWithText("не vless:// ссылка").assertExists()
        // Diagnostics reports the service's last error.
        val last = Diagnostics.run(a, false, -1).single { it.title == "Последняя ошибка" }
        assertEquals("не vless:// ссылка", last.detail)
    }

    @Test
    fun autoConnectConnectsOnLaunch() {
        store(vless())
        // With auto-connect on, launching alone must reach connected without calling connect().
        Settings.setAutoConnect(app, true)
        val a = launch()
        waitUntil { a.connState.value == "connected" }
        a.disconnect()
        waitUntil { !LiveTunnelRuntime.running }
    }
}
