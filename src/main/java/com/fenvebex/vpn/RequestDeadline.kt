/*
 * Caps one HTTP request, across all its connections, by a single time budget: create it first,
 * call track before each connection opens and release after, and close it when done. Expiry runs
 * on a shared two-thread daemon pool.
 */
package com.fenvebex.vpn

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// One monotonic deadline shared across a whole request. Each socket receives the
// remaining budget, and the scheduler disconnects the active connection once the
// deadline passes.
internal class RequestDeadline(timeoutMillis: Long) : AutoCloseable {
    /**
     * Written by the request thread and read by the timer thread.
     */
    @Volatile
    private var active: HttpURLConnection? = null
    /**
     * nanoTime ignores wall-clock changes; a timeout below 1 ms becomes 1 ms.
     */
    private val expiresAt =
        System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis.coerceAtLeast(1))
    private val expired = AtomicBoolean(false)
    private val expiry =
        scheduler.schedule(
            Runnable {
                expired.set(true)
                active?.disconnect()
            }, timeoutMillis.coerceAtLeast(1), TimeUnit.MILLISECONDS)

    fun remainingMillis(): Int {
        ensureActive()
        // Clamped to at least 1 because 0 means no timeout to HttpURLConnection; for example, 0.4
        // ms left gives 1.
        return TimeUnit.NANOSECONDS.toMillis(expiresAt - System.nanoTime())
            .coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
    }

    fun ensureActive() {
        if (expired.get() || System.nanoTime() >= expiresAt)
            throw SocketTimeoutException("request_deadline_exceeded")
    }

    fun track(connection: HttpURLConnection, readTimeoutMillis: Int = 15_000) {
        active = connection
        connection.connectTimeout = remainingMillis().coerceAtMost(15_000)
        connection.readTimeout = remainingMillis().coerceAtMost(readTimeoutMillis)
    }

    fun release(connection: HttpURLConnection) {
        // Releasing an older connection leaves a newer tracked one in place.
        if (active === connection) active = null
        connection.disconnect()
    }

    override fun close() {
        // false leaves an expiry task that is already running uninterrupted.
        expiry.cancel(false)
        active?.disconnect()
        active = null
    }

    private companion object {
        // Cancelled expiries are removed from the queue immediately.
        val scheduler =
            ScheduledThreadPoolExecutor(2) { runnable ->
                Thread(runnable, "aegis-request-deadline").apply { isDaemon = true }
            }.apply { removeOnCancelPolicy = true }
    }
}
