// Stand-in for sing-box's `libbox` mobile library, which cannot be had here: a plain tunnel core written
// from the app's callers (FenvebexVpnService, StatsCollector). It takes a JSON config and the VPN
// interface's descriptor, counts the bytes read from that descriptor, and serves status and url tests
// to CommandClients while it runs.
package libbox

import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * The tunnel core for one config. The constructor rejects a config that is not valid JSON; start
 * opens the descriptor and keeps the core running until close.
 */
class BoxService(config: String, private val tunFd: Int) {
    internal val json = JSONObject(config)
    @Volatile private var open = false
    private val clients = CopyOnWriteArrayList<CommandClient>()

    // Bytes read from the VPN interface: the device's outgoing packets. Nothing comes back, since this
    // core forwards no packets, so the downlink stays 0.
    @Volatile internal var uplinkTotal = 0L

    fun start() {
        // The descriptor is reached through the process's descriptor table, as a native core would use it.
        val input = FileInputStream("/proc/self/fd/$tunFd")
        open = true
        current = this
        Thread {
            val buf = ByteArray(65536)
            input.use {
                while (open) {
                    val n = try { it.read(buf) } catch (_: IOException) { -1 }
                    if (n > 0) uplinkTotal += n else try { Thread.sleep(50) } catch (_: InterruptedException) {}
                }
            }
        }.apply { isDaemon = true; start() }
    }

    fun close() {
        open = false
        if (current === this) current = null
        for (c in clients) c.closedByCore()
        clients.clear()
    }

    internal val running get() = open

    internal fun attach(c: CommandClient) { clients += c }

    internal fun detach(c: CommandClient) { clients -= c }

    /** Tags of the urltest group's members, or null when the config has no such group. */
    internal fun groupMembers(tag: String): List<String>? {
        val obs = json.optJSONArray("outbounds") ?: return null
        for (i in 0 until obs.length()) {
            val o = obs.getJSONObject(i)
            if (o.optString("type") == "urltest" && o.optString("tag") == tag) {
                val m = o.getJSONArray("outbounds")
                return (0 until m.length()).map { m.getString(it) }
            }
        }
        return null
    }

    /** Milliseconds to open a TCP connection to the server the outbound or endpoint names; 0 when none answers. */
    internal fun measure(tag: String): Int {
        val server = serverOf(tag) ?: return 0
        val started = System.nanoTime()
        return try {
            // Only a direct TCP connect to the server is timed. sing-box's url test instead times
            // an HTTP request made through the outbound itself.
            Socket().use { it.connect(InetSocketAddress(server.first, server.second), 5000) }
            // Rounded up, so an answer within the first millisecond still counts as measured.
            ((System.nanoTime() - started + 999_999) / 1_000_000).toInt()
        } catch (_: IOException) {
            0
        }
    }

    private fun serverOf(tag: String): Pair<String, Int>? {
        for (key in listOf("outbounds", "endpoints")) {
            val arr = json.optJSONArray(key) ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (o.optString("tag") != tag) continue
                if (o.has("server")) return o.getString("server") to o.getInt("server_port")
                val peer = o.optJSONArray("peers")?.optJSONObject(0) ?: return null
                return peer.getString("address") to peer.getInt("port")
            }
        }
        return null
    }

    internal companion object {
        /** The running core; a CommandClient reaches only this one. */
        @Volatile var current: BoxService? = null
    }
}

class CommandClientOptions {
    internal val commands = mutableSetOf<Int>()
    /** Nanoseconds between two status messages. */
    var statusInterval: Long = 1_000_000_000L

    fun addCommand(command: Int) { commands += command }

    companion object {
        const val COMMAND_STATUS = 1
        const val COMMAND_GROUP = 2
    }
}

/** A subscriber to the running core: status every statusInterval and group updates after url tests. */
class CommandClient(private val handler: CommandClientHandler, private val options: CommandClientOptions) {
    @Volatile private var box: BoxService? = null

    fun connect() {
        val b = BoxService.current?.takeIf { it.running } ?: throw IOException("command server is not running")
        box = b
        b.attach(this)
        handler.connected()
        if (CommandClientOptions.COMMAND_STATUS in options.commands) Thread { pushStatus(b) }.apply { isDaemon = true; start() }
    }

    fun disconnect() {
        box?.detach(this)
        box = null
    }

    /** Measures each member of the group and reports the delays to a client that asked for groups. */
    fun urlTest(groupTag: String) {
        val b = box ?: throw IOException("not connected")
        val members = b.groupMembers(groupTag) ?: throw IOException("no group $groupTag")
        val items = members.map { OutboundGroupItem(it, b.measure(it)) }
        if (CommandClientOptions.COMMAND_GROUP in options.commands && box === b) {
            handler.writeGroups(OutboundGroupIterator(listOf(OutboundGroup(groupTag, items))))
        }
    }

    internal fun closedByCore() {
        box = null
        handler.disconnected("core closed")
    }

    private fun pushStatus(b: BoxService) {
        val intervalMs = (options.statusInterval / 1_000_000).coerceAtLeast(1)
        var up = b.uplinkTotal
        while (box === b) {
            try { Thread.sleep(intervalMs) } catch (_: InterruptedException) { return }
            if (box !== b) return
            val u = b.uplinkTotal
            // A per-second rate over the last interval, beside the running total.
            handler.writeStatus(StatusMessage(
                uplink = (u - up) * 1000 / intervalMs,
                downlink = 0,
                uplinkTotal = u,
                downlinkTotal = 0,
                trafficAvailable = true,
            ))
            up = u
        }
    }
}

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String)
    fun clearLogs()
    fun writeLogs(messageList: LogIterator)
    fun setDefaultLogLevel(level: Int)
    fun writeStatus(message: StatusMessage)
    fun writeGroups(message: OutboundGroupIterator)
    fun initializeClashMode(modeList: StringIterator, currentMode: String)
    fun updateClashMode(newMode: String)
    fun writeConnectionEvents(events: ConnectionEvents)
}

/**
 * This has fewer fields than libbox's StatusMessage, which also reports memory, goroutines and
 * connection counts. Only the traffic figures are kept here.
 */
class StatusMessage(
    val uplink: Long,
    val downlink: Long,
    val uplinkTotal: Long,
    val downlinkTotal: Long,
    val trafficAvailable: Boolean,
)

class OutboundGroup(val tag: String, private val itemList: List<OutboundGroupItem>) {
    val items get() = OutboundGroupItemIterator(itemList)
}

class OutboundGroupItem(val tag: String, val urlTestDelay: Int)

class OutboundGroupIterator(groups: List<OutboundGroup>) : Iterator<OutboundGroup> by groups.iterator()

class OutboundGroupItemIterator(items: List<OutboundGroupItem>) : Iterator<OutboundGroupItem> by items.iterator()

class LogIterator(lines: List<String>) : Iterator<String> by lines.iterator()

class StringIterator(items: List<String>) : Iterator<String> by items.iterator()

/** Connection events are never sent by this core; the type exists for the handler's signature. */
class ConnectionEvents
