/*
 * Two tasks on a shared scheduler call expire, which disconnects the tracked connection so a
 * blocked read fails. The caller registers each connection with track, reports progress through
 * receivedBytes, polls ensureActive, and ends with release or close.
 */
package com.fenvebex.vpn

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

// Enforces a total deadline and an idle (no bytes received) deadline on a download,
// disconnecting the tracked connection once either one runs out.
internal class DownloadDeadline(totalMillis: Long, private val idleMillis: Long) : AutoCloseable {
    /**
     * Guards totalExpired and active, which both scheduler threads and the caller touch.
     */
    private val monitor = Any()
    /**
     * Both the deadline and the one-shot delay clamp to at least 1 ms, so a zero total expires at
     * once.
     */
    private val expiresAt = System.nanoTime() +
        TimeUnit.MILLISECONDS.toNanos(totalMillis.coerceAtLeast(1L))
    private var totalExpired = false
    private var active: Tracked? = null
    private val totalExpiry = scheduler.schedule(
        Runnable { expire(totalOnly = true) },
        totalMillis.coerceAtLeast(1L),
        TimeUnit.MILLISECONDS,
    )
    /**
     * With idleMillis 20000 this runs every 1000 ms, and with 100 every 25 ms.
     */
    private val idleExpiry = scheduler.scheduleAtFixedRate(
        Runnable { expire(totalOnly = false) },
        tickMillis(),
        tickMillis(),
        TimeUnit.MILLISECONDS,
    )

    /**
     * The decision is made under the lock, but disconnect runs outside it so a slow disconnect
     * never blocks track or receivedBytes.
     */
    private fun expire(totalOnly: Boolean) {
        val connection = synchronized(monitor) {
            // The periodic tick also catches a passed total deadline.
            if (totalOnly || System.nanoTime() >= expiresAt) totalExpired = true
            val tracked = active
            val expired = totalExpired ||
                (tracked != null && System.nanoTime() - tracked.lastByteAt >=
                    TimeUnit.MILLISECONDS.toNanos(idleMillis))
            if (tracked == null || !expired) {
                null
            } else {
                // Marks the connection so ensureActive reports the idle error even if the reader
                // only sees a disconnect failure.
                tracked.expired = true
                tracked.connection
            }
        }
        connection?.disconnect()
    }

    /**
     * The total deadline is checked before the idle one. With nothing tracked, only the total
     * deadline can throw.
     */
    fun ensureActive() {
        synchronized(monitor) {
            if (totalExpired || System.nanoTime() >= expiresAt) {
                throw SocketTimeoutException("update_total_deadline_exceeded")
            }
            active?.let { tracked ->
                if (tracked.expired ||
                    System.nanoTime() - tracked.lastByteAt >=
                    TimeUnit.MILLISECONDS.toNanos(idleMillis)
                ) {
                    throw SocketTimeoutException("update_idle_deadline_exceeded")
                }
            }
        }
    }

    fun track(connection: HttpURLConnection) {
        synchronized(monitor) {
            ensureActive()
            active = Tracked(connection, System.nanoTime())
            // Clamped to at least 1 ms, because a zero timeout means no timeout at all. With 40 s
            // left and idle 20 s, the connect timeout is 15000 and the read timeout is 20000.
            val ms = TimeUnit.NANOSECONDS.toMillis(expiresAt - System.nanoTime())
                .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
            connection.connectTimeout = ms.coerceAtMost(15_000)
            connection.readTimeout = ms.coerceAtMost(
                idleMillis.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt())
        }
    }

    fun receivedBytes() {
        synchronized(monitor) {
            ensureActive()
            active?.lastByteAt = System.nanoTime()
        }
    }

    fun release(connection: HttpURLConnection) {
        // Clears only a matching connection, so releasing an older one leaves a newer one tracked.
        synchronized(monitor) { if (active?.connection === connection) active = null }
        connection.disconnect()
    }

    override fun close() {
        // Cancelling without interrupting lets removeOnCancelPolicy drop both tasks from the
        // shared queue.
        totalExpiry.cancel(false)
        idleExpiry.cancel(false)
        val connection = synchronized(monitor) {
            val current = active
            active = null
            current?.connection
        }
        connection?.disconnect()
    }

    private class Tracked(
        val connection: HttpURLConnection,
        var lastByteAt: Long,
        var expired: Boolean = false,
    )

    private fun tickMillis() = (idleMillis / 4).coerceIn(10L, 1_000L)

    private companion object {
        /**
         * A single two-thread daemon pool serves every instance.
         */
        val scheduler = ScheduledThreadPoolExecutor(2, ThreadFactory { runnable ->
            Thread(runnable, "aegis-download-deadline").apply { isDaemon = true }
        }).apply { removeOnCancelPolicy = true }
    }
}
