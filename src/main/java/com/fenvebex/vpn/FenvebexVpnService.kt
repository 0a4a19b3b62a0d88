package com.fenvebex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import java.util.concurrent.Executors
import libbox.BoxService
import org.json.JSONObject

/**
 * Runs the tunnel: builds the active profile's config, opens the VPN interface from its tun
 * settings and hands both to the libbox core. The activity learns each change from the
 * "com.fenvebex.vpn.STATE" broadcast.
 */
class FenvebexVpnService : VpnService() {
    companion object {
        /**
         * Volatile because other threads read it. Only this service's methods write it.
         */
        @Volatile var running = false
            private set
        /** When the running tunnel connected; 0 while none runs. */
        @Volatile var connectedAtMs = 0L
            private set
        @Volatile var lastError: String? = null
            private set
        private const val STOP = "com.fenvebex.vpn.STOP"
        private const val CHANNEL = "tunnel"
    }

    // One worker in order, so a stop followed by a start (a restart) never overtakes itself. A daemon
    // thread, so it never keeps the process alive.
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "tunnel").apply { isDaemon = true } }
    private var box: BoxService? = null
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            // Closing on the worker queues it behind any pending open, so the stop always lands
            // last.
            worker.execute { close(); broadcast("disconnected") }
            stopForeground(STOP_FOREGROUND_REMOVE)
            // With the id, a start sent right after the stop keeps the service alive.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // startForeground is called right away on the calling thread, not after the worker's
        // slower open.
        goForeground()
        worker.execute { open(startId) }
        return START_NOT_STICKY
    }

    /**
     * The system calls this when VPN permission is taken away, for example by another VPN app.
     */
    override fun onRevoke() {
        worker.execute { close(); broadcast("disconnected") }
        stopSelf()
    }

    override fun onDestroy() {
        worker.execute { close(); broadcast("disconnected") }
        // shutdown still runs already queued tasks, so the close above completes.
        worker.shutdown()
        super.onDestroy()
    }

    private fun open(startId: Int) {
        try {
            // A start while a tunnel runs replaces it.
            close()
            // Throws the user's message when no profile is chosen.
            val config = ProfileStore.buildActiveConfig(this)
            // establish returns null when the app has not been granted VPN permission.
            val fd = builder(JSONObject(config)).establish()
                ?: error("Нужно разрешение системы на подключение")
            tun = fd
            box = BoxService(config, fd.fd).also { it.start() }
            // connectedAtMs is written before the volatile running flag, so a thread that sees
            // running as true also sees the start time.
            connectedAtMs = System.currentTimeMillis()
            running = true
            broadcast("connected")
        } catch (e: Exception) {
            // Failure tears down whatever was opened. stopSelf(startId) leaves a later start
            // alive.
            close()
            lastError = e.message ?: e.toString()
            broadcast("error", lastError)
            stopSelf(startId)
        }
    }

    /** The VPN interface as the config's tun inbound describes it. */
    private fun builder(config: JSONObject): Builder {
        val b = Builder().setSession("Fenvebex VPN")
        val inbounds = config.getJSONArray("inbounds")
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(i).takeIf { it.optString("type") == "tun" } ?: continue
            val addresses = inbound.getJSONArray("address")
            for (j in 0 until addresses.length()) {
                // Each address must be "ip/prefix". A value without "/" throws here, which fails
                // the open.
                val (ip, prefix) = addresses.getString(j).split("/")
                b.addAddress(InetAddress.getByName(ip), prefix.toInt())
                // auto_route sends all traffic of each address family into the tunnel.
                if (inbound.optBoolean("auto_route")) b.addRoute(InetAddress.getByName(if (':' in ip) "::" else "0.0.0.0"), 0)
            }
            if (inbound.has("mtu")) b.setMtu(inbound.getInt("mtu"))
            val apps = inbound.optJSONArray("exclude_package")
            for (j in 0 until (apps?.length() ?: 0)) {
                // An excluded app that has since been removed has nothing left to exclude.
                try { b.addDisallowedApplication(apps!!.getString(j)) } catch (_: PackageManager.NameNotFoundException) {}
            }
        }
        return b
    }

    private fun close() {
        // Can be called repeatedly: the flags reset and each handle is closed at most once.
        running = false
        connectedAtMs = 0L
        box?.close(); box = null
        tun?.close(); tun = null
    }

    private fun goForeground() {
        // Creating a channel that already exists changes nothing. Low importance keeps the
        // notification silent.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.aegis_shield)
            .setContentTitle("Fenvebex VPN")
            .setContentText("Защищённое подключение")
            .setOngoing(true)
            .build())
    }

    private fun broadcast(state: String, error: String? = null) {
        // The activity's receiver is not exported, so the broadcast names the app's package.
        sendBroadcast(Intent("com.fenvebex.vpn.STATE").setPackage(packageName)
            .putExtra("state", state).putExtra("error", error))
    }
}
