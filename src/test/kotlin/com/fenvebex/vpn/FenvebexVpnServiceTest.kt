package com.fenvebex.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.content.ContextCompat
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class FenvebexVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val states = LinkedBlockingQueue<Intent>()

    @Before
    fun listen() {
        // Registered as the activity registers its receiver: not exported.
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { states += i }
        }, IntentFilter("com.fenvebex.vpn.STATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** The next state the service broadcasts, delivering the app's intents to it meanwhile. */
    private fun nextState(): Intent {
        repeat(200) {
            VpnDevice.deliver(app)
            shadowOf(Looper.getMainLooper()).idle()
            states.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        error("no state broadcast")
    }

    private fun store(raw: String) {
        ProfileStore.save(app, listOf(Profile("vless", "Тест", raw, "msk", "RU", "Москва")), "INVITE", "device")
        ProfileStore.setActive(app, 0)
    }

    @Test
    fun connectShowsStatsRestartsAndDisconnects() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            store("vless://11111111-2222-3333-4444-555555555555@127.0.0.1:${server.localPort}?security=none")
            LiveTunnelRuntime.start(app)
            assertEquals("connected", nextState().getStringExtra("state"))
            assertTrue(LiveTunnelRuntime.running && FenvebexVpnService.connectedAtMs > 0)

            // The activity's collector: device traffic shows as upload speed, the url test as ping.
            val stats = LinkedBlockingQueue<LongArray>()
            val collector = StatsCollector({ up, down, ping, _ ->
                stats += longArrayOf(up, down, ping.toLong())
            }, FenvebexVpnService.connectedAtMs)
            collector.start()
            // Sent once the collector reports, so the packets fall within its counting.
            stats.poll(10, TimeUnit.SECONDS)
            VpnDevice.packets!!.apply { write(ByteArray(4096)); flush() }
            val s = generateSequence { stats.poll(10, TimeUnit.SECONDS) }.take(20).first { it[0] > 0 && it[2] > 0 }
            collector.stop()
            assertTrue(s[1] >= 0)

            // A restart, as a settings change sends it: stop, then start again.
            LiveTunnelRuntime.stop(app)
            LiveTunnelRuntime.start(app)
            assertEquals("disconnected", nextState().getStringExtra("state"))
            assertEquals("connected", nextState().getStringExtra("state"))

            LiveTunnelRuntime.stop(app)
            assertEquals("disconnected", nextState().getStringExtra("state"))
            assertFalse(LiveTunnelRuntime.running)
        }
    }

    @Test
    fun configThatCannotRenderEndsInError() {
        store("not a link")
        LiveTunnelRuntime.start(app)
        val s = nextState()
        assertEquals("error", s.getStringExtra("state"))
        assertEquals("не vless:// ссылка", s.getStringExtra("error"))
        assertFalse(LiveTunnelRuntime.running)
        // Diagnostics reports the service's last error.
        val last = Diagnostics.run(app, false, -1).single { it.title == "Последняя ошибка" }
        assertEquals("не vless:// ссылка", last.detail)
    }
}
