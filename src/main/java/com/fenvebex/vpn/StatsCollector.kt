package com.fenvebex.vpn

import libbox.CommandClient
import libbox.CommandClientHandler
import libbox.CommandClientOptions
import libbox.ConnectionEvents
import libbox.LogIterator
import libbox.OutboundGroupIterator
import libbox.StatusMessage
import libbox.StringIterator

/**
 * Subscribes to the libbox command server and turns its status feed into
 * smoothed upload / download speeds, the session uptime and the most recent
 * ping. A separate nudge thread periodically triggers url tests so that
 * fresh ping values keep arriving through group updates.
 */
class StatsCollector(
    private val onStats: (uploadBytesPerSec: Long, downloadBytesPerSec: Long, pingMs: Int, uptimeSeconds: Long) -> Unit,
    private val sessionStartMs: Long,
) : CommandClientHandler {
    companion object {
        /**
         * One second in nanoseconds, used as the status update interval.
         */
        private const val INTERVAL_NS = 1000L * 1000 * 1000
        // Exponential moving average parameters for speed smoothing.
        // alpha=0.4 means 40% new value + 60% previous.
        private const val ALPHA = 0.4
        // Ping samples older than this are treated as stale.
        private const val PING_MAX_AGE_MS = 60_000L
    }

    @Volatile private var running = false
    private var thread: Thread? = null
    private var nudge: Thread? = null
    @Volatile private var client: CommandClient? = null

    // Previous totals for the counter-based fallback.
    @Volatile private var prevUpTotal = -1L
    @Volatile private var prevDownTotal = -1L

    // EMA-smoothed speeds.
    @Volatile private var smoothUp = 0.0
    @Volatile private var smoothDown = 0.0

    // Latest ping from group updates and the time it was recorded.
    @Volatile private var lastPingMs = -1
    @Volatile private var lastPingAtMs = 0L

    fun start() {
        // Repeated calls while running start no second set of threads.
        if (running) return
        running = true
        // Connect to the command server, retrying with a short pause on failure.
        thread = Thread {
            // At most 60 attempts 500 ms apart, about 30 seconds, before giving up silently.
            for (attempt in 0 until 60) {
                if (!running) return@Thread
                val h = CommandClient(this, CommandClientOptions().apply {
                    addCommand(1)
                    addCommand(2)
                    statusInterval = INTERVAL_NS
                })
                // Published before connect so the nudge thread can reach it; cleared again if
                // connect throws.
                client = h
                try {
                    h.connect()
                    return@Thread
                } catch (_: Exception) {
                    runCatching { h.disconnect() }
                    client = null
                    try { Thread.sleep(500) } catch (_: InterruptedException) { return@Thread }
                }
            }
        }.apply { isDaemon = true; start() }
        // Periodic url-test nudge: short delays first, then every 15 seconds.
        nudge = Thread {
            var i = 0
            while (running) {
                // Delays of 1.5 s, 4 s and 9 s get a first ping in quickly, then i stops at 3 and
                // every round waits 15 s.
                val sleepMs = when (i) { 0 -> 1_500L; 1 -> 4_000L; 2 -> 9_000L; else -> 15_000L }
                if (i < 3) i++
                try { Thread.sleep(sleepMs) } catch (_: InterruptedException) { return@Thread }
                if (!running) return@Thread
                runCatching { client?.urlTest(SingBoxConfig.PING_TAG) }
            }
        }.apply { isDaemon = true; start() }
    }

    fun stop() {
        // Cleared first so callbacks arriving during teardown return early instead of reporting
        // stale values.
        running = false
        runCatching { client?.disconnect() }
        client = null
        thread?.interrupt(); thread = null
        nudge?.interrupt(); nudge = null
        // Reset so a later start begins smoothing and counter deltas from scratch instead of
        // mixing in the old session.
        smoothUp = 0.0; smoothDown = 0.0
        prevUpTotal = -1L; prevDownTotal = -1L
        lastPingMs = -1; lastPingAtMs = 0L
    }

    override fun writeStatus(message: StatusMessage) {
        if (!running) return
        val uRaw: Long
        val dRaw: Long
        if (message.trafficAvailable) {
            uRaw = message.uplink
            dRaw = message.downlink
        } else {
            // Counter-based fallback: compute Δ per interval.
            val upT = message.uplinkTotal
            val dnT = message.downlinkTotal
            // A delta is taken only when a previous total exists and the new total is larger; the
            // first sample after start, and any counter that stays equal or drops, gives 0 instead
            // of a negative speed.
            val dUp = if (prevUpTotal in 0..<upT) upT - prevUpTotal else 0L
            val dDn = if (prevDownTotal in 0..<dnT) dnT - prevDownTotal else 0L
            prevUpTotal = upT; prevDownTotal = dnT
            uRaw = dUp; dRaw = dDn
        }
        // Exponential moving average: α * new + (1-α) * old
        smoothUp = ALPHA * uRaw + (1 - ALPHA) * smoothUp
        smoothDown = ALPHA * dRaw + (1 - ALPHA) * smoothDown
        // Values below one byte per second are reported as 0, so the average never lingers as a
        // tiny nonzero tail after traffic ends.
        val up = if (smoothUp < 1.0) 0L else smoothUp.toLong()
        val down = if (smoothDown < 1.0) 0L else smoothDown.toLong()
        // Whole seconds since sessionStartMs; for example, 125,400 ms gives 125.
        val uptime = (System.currentTimeMillis() - sessionStartMs) / 1000
        onStats(up, down, pingNow(), uptime)
    }

    override fun writeGroups(message: OutboundGroupIterator) {
        if (!running) return
        while (message.hasNext()) {
            val g = message.next()
            if (g.tag == SingBoxConfig.PING_TAG) {
                val items = g.items
                while (items.hasNext()) {
                    val item = items.next()
                    if (item.tag == SingBoxConfig.VPN_TAG) {
                        val d = item.urlTestDelay
                        // Only positive delays are kept; zero or negative results leave the
                        // previous ping in place.
                        if (d > 0) { lastPingMs = d; lastPingAtMs = System.currentTimeMillis() }
                    }
                }
            }
        }
    }

    private fun pingNow(): Int {
        val at = lastPingAtMs
        // Zero means no ping has been recorded since start or stop, so -1 is reported until a
        // fresh group update arrives.
        if (at == 0L || System.currentTimeMillis() - at > PING_MAX_AGE_MS) return -1
        return lastPingMs
    }

    override fun writeLogs(messageList: LogIterator) {}
    override fun connected() {}
    override fun disconnected(message: String) {}
    override fun clearLogs() {}
    override fun setDefaultLogLevel(level: Int) {}
    override fun initializeClashMode(modeList: StringIterator, currentMode: String) {}
    override fun updateClashMode(newMode: String) {}
    override fun writeConnectionEvents(events: ConnectionEvents) {}
}
