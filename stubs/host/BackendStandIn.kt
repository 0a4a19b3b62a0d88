// Stand-in for the app's backend, which cannot be had here: one in-memory HTTPS server on
// 127.0.0.1:443 for every host name in BootstrapClient.BASES / BUSINESS_BASES and
// LocationRefreshApi. Test code only; the JVM flags in pom.xml (standin.jvm) point the names here.
package com.fenvebex.vpn.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * The backend stand-in, one per test JVM (Robolectric leaves this package to the system class
 * loader, see [StandInConfigurer], so every sandbox sees the same server and state).
 *
 * Test-side API, all computed from the same state the HTTP endpoints use:
 * - [ensureStarted] once per test (cheap after the first call); [reset] forgets every account.
 * - [outbox] / [loginCode]: the mails sent to an address (sign-in codes).
 * - [createAccount] makes an unpaid account (trial or not) without the e-mail flow.
 * - [makePaid] / [setExpiry] / [grantAdmin] / [useTraffic] / [revoke] / [setDeviceLimit]: the
 *   billing and admin side; nothing else ever makes an account paid.
 * - [devices], [requestLocationRefresh], [refreshPhase], [addLocation]: devices and the
 *   server side of location refresh.
 * - [publishUpdate], [interruptNextDownload]: the update manifest and its file.
 * - [operatorReply], [closeTicket], [tickets]: the support desk (see Support.kt).
 * - [creditPartner], [setPartnerMode]: the partner ledger (see Partner.kt).
 * - [setHostDown] makes one host name answer 503; [seen] lists the requests received.
 */
object BackendStandIn {
    internal val lock = Any()
    internal val random = SecureRandom()
    internal val accounts = LinkedHashMap<String, Account>()
    internal val challenges = HashMap<String, Challenge>()
    internal val mail = LinkedHashMap<String, MutableList<String>>()
    internal val trialInstallations = HashMap<String, String>()
    internal val locations = ArrayList<Location>()
    internal val refreshOps = LinkedHashMap<String, RefreshOp>()
    internal var update: Update? = null
    internal var cutAfter = -1
    internal val downHosts = HashSet<String>()
    private val requests = ArrayList<Seen>()
    private var server: HttpsServer? = null

    class Seen(val method: String, val host: String, val path: String, val headers: Map<String, String>)

    internal class Account(val invite: String, val userId: String, var email: String?, var trial: Boolean) {
        var paid = false
        var plan = ""
        var expiresAt: Instant? = null
        var adminUntil: Instant? = null
        var revoked = false
        var installation: String? = null
        var deviceLimit = 3
        var trafficLimit = 10L shl 30
        var trafficUsed = 0L
        val devices = LinkedHashMap<String, Device>()
    }

    internal class Device(val id: String, var name: String, val registeredAt: Instant) {
        var status = "active"
        var lastSeen: Instant = registeredAt
    }

    internal class Challenge(val id: String, val email: String, val accessCode: String, val installation: String?) {
        val code = (100000 + BackendStandIn.random.nextInt(900000)).toString()
    }

    internal class Location(val id: String, val country: String, val city: String, val host: String) {
        var status = "up"
    }

    internal class RefreshOp(val id: String, val invite: String, val device: String) {
        var phase = "requested"
        var received = 0
        var offered = 0
        var reason = ""
    }

    internal class Update(val version: String, val bytes: ByteArray, val notes: String) {
        val sha256: String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    }

    /** Starts the server on 127.0.0.1:443 unless this JVM already runs it. */
    fun ensureStarted() = synchronized(lock) {
        if (server != null) return@synchronized
        if (locations.isEmpty()) seedLocations()
        val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("standin.keystore") ?: error("standin.keystore is not set")).inputStream()
            .use { keys.load(it, password) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, password)
        val tls = SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
        server = bind().apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            createContext("/") { ex ->
                try {
                    serve(Call(ex))
                } catch (e: Exception) {
                    // A fault of the stand-in itself shows as a 500 and in the test output.
                    e.printStackTrace()
                    runCatching { ex.sendResponseHeaders(500, -1) }
                } finally {
                    ex.close()
                }
            }
            start()
        }
    }

    /** Port 443 of this machine; another JVM's stand-in holding it is waited for (up to 10 min). */
    private fun bind(): HttpsServer {
        repeat(600) {
            try {
                return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64)
            } catch (_: BindException) {
                Thread.sleep(1_000)
            }
        }
        error("port 443 stays taken")
    }

    /** Alias of [ensureStarted], for a start command. */
    fun start() = ensureStarted()

    /** Forgets accounts, mails, operations, the update and faults; locations go back to the seed. */
    fun reset() = synchronized(lock) {
        accounts.clear(); challenges.clear(); mail.clear(); trialInstallations.clear(); refreshOps.clear()
        requests.clear(); downHosts.clear(); update = null; cutAfter = -1
        locations.clear(); seedLocations()
        Support.reset(); Partner.reset()
    }

    private fun seedLocations() {
        addLocation("de-fra", "DE", "Франкфурт")
        addLocation("nl-ams", "NL", "Амстердам")
        addLocation("fi-hel", "FI", "Хельсинки")
    }

    /** Texts of the mails sent to [email] (lowercased), oldest first. */
    fun outbox(email: String): List<String> = synchronized(lock) { mail[email.trim().lowercase()].orEmpty().toList() }

    /** The six-digit code of the newest sign-in mail to [email], or null. */
    fun loginCode(email: String): String? =
        outbox(email).lastOrNull()?.let { Regex("\\b\\d{6}\\b").find(it)?.value }

    /** A new unpaid account: a running 3-day trial, or with [trial] false a plain one with status none. */
    fun createAccount(email: String? = null, trial: Boolean = true): String = synchronized(lock) {
        newAccount(email?.trim()?.lowercase(), trial).invite
    }

    /** The billing side: the account is paid for [days] from now. */
    fun makePaid(invite: String, days: Long = 30, plan: String = "month") = synchronized(lock) {
        account(invite).apply { paid = true; trial = false; this.plan = plan; expiresAt = Instant.now().plus(days, ChronoUnit.DAYS) }
        Unit
    }

    /** Moves the end of the trial or of the paid term, e.g. into the past to expire it. */
    fun setExpiry(invite: String, expiresAt: Instant) = synchronized(lock) { account(invite).expiresAt = expiresAt }

    /** The admin side: the account has admin access until [until]. */
    fun grantAdmin(invite: String, until: Instant) = synchronized(lock) { account(invite).adminUntil = until }

    /** Counts [bytes] of trial traffic as used. */
    fun useTraffic(invite: String, bytes: Long) = synchronized(lock) { account(invite).trafficUsed += bytes }

    /** Revokes the account (access_state revoked, bootstrap 410). */
    fun revoke(invite: String) = synchronized(lock) { account(invite).revoked = true }

    fun setDeviceLimit(invite: String, limit: Int) = synchronized(lock) { account(invite).deviceLimit = limit }

    /** Device ids of the account with their status (active/revoked), in registration order. */
    fun devices(invite: String): Map<String, String> =
        synchronized(lock) { account(invite).devices.mapValues { it.value.status } }

    /**
     * Adds a location (status up); accounts get its profiles on their next bootstrap. Its node is
     * named nodeN.vpn-main.example, which the hosts file maps here for N up to 6.
     */
    fun addLocation(id: String, country: String, city: String) = synchronized(lock) {
        locations += Location(id, country, city, "node${locations.size + 1}.vpn-main.example")
    }

    /** Queues a server-requested profile refresh for one device; returns the operation id. */
    fun requestLocationRefresh(invite: String, deviceId: String): String = synchronized(lock) {
        account(invite)
        val op = RefreshOp(token(16), invite, deviceId)
        refreshOps[op.id] = op
        op.id
    }

    /** The account's refresh operations, server-requested and manual, with their last reports. */
    internal fun refreshOperations(invite: String): List<RefreshOp> = synchronized(lock) { refreshOps.values.filter { it.invite == invite } }

    /** Last phase the device reported for an operation ("requested" before any), or null. */
    fun refreshPhase(operationId: String): String? = synchronized(lock) { refreshOps[operationId]?.phase }

    /** Publishes an update file; the manifest names https://edge.vpn-main.example/downloads/... */
    fun publishUpdate(version: String, bytes: ByteArray, notes: String = "") = synchronized(lock) {
        update = Update(version, bytes, notes)
    }

    /** The next full download of the update file breaks off after [bytes] bytes. */
    fun interruptNextDownload(bytes: Int) = synchronized(lock) { cutAfter = bytes }

    fun setHostDown(host: String, down: Boolean) = synchronized(lock) {
        if (down) downHosts += host else downHosts -= host
    }

    /** Requests received so far (method, Host, path with query, headers by lowercase name). */
    fun seen(): List<Seen> = synchronized(lock) { requests.toList() }

    fun operatorReply(ticketId: String, text: String) = Support.operatorReply(ticketId, text)
    fun closeTicket(ticketId: String) = Support.close(ticketId)
    fun tickets(invite: String): List<String> = Support.ticketIds(invite)
    fun creditPartner(invite: String, minor: Long) = Partner.credit(invite, minor)
    fun setPartnerMode(invite: String, mode: String) = Partner.setMode(invite, mode)

    internal fun account(invite: String) = accounts[invite] ?: error("no account $invite")

    internal fun newAccount(email: String?, trial: Boolean): Account {
        val account = Account(inviteCode(), "u-" + token(8), email, trial)
        if (trial) {
            account.plan = "trial"
            account.expiresAt = Instant.now().plus(3, ChronoUnit.DAYS)
        }
        accounts[account.invite] = account
        return account
    }

    private fun inviteCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..12).map { letters[random.nextInt(letters.length)] }.joinToString("")
    }

    internal fun token(bytes: Int) = hex(ByteArray(bytes).also(random::nextBytes))

    internal fun sendMail(to: String, text: String) {
        mail.getOrPut(to) { mutableListOf() } += text
        // The start command reads the codes from its output, as a user reads the mail.
        println("[stand-in mail] to $to: $text")
    }

    private fun serve(call: Call) {
        val host = call.host
        synchronized(lock) {
            requests += Seen(call.method, host, call.ex.requestURI.toString(), call.headers())
            if (host in downHosts) return call.json(503, JSONObject().put("error", "unavailable"))
        }
        val path = call.path
        when {
            path == "/api/client/location-refresh" -> Accounts.locationRefresh(call)
            path.startsWith("/api/auth/") || path.startsWith("/api/v1/") && !path.startsWith("/api/v1/update/") ->
                Accounts.serve(call)
            path.startsWith("/api/v1/update/") || path.startsWith("/downloads/") -> Accounts.update(call)
            path.startsWith("/api/support/") || path.startsWith("/api/human-support/") -> Support.serve(call)
            path.startsWith("/api/partners/") -> Partner.serve(call)
            else -> call.json(404, JSONObject().put("error", "not_found"))
        }
    }
}

/** One exchange: request parts read once, replies with an exact Content-Length. */
internal class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    val host: String = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
    /**
     * A repeated query name keeps its last value, and a part without "=" is dropped.
     */
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
    val body: JSONObject by lazy { runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrElse { JSONObject() } }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    fun headers(): Map<String, String> = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }

    fun json(status: Int, body: JSONObject) = send(status, body.toString().toByteArray(Charsets.UTF_8), "application/json")

    fun error(status: Int, code: String) = json(status, JSONObject().put("error", code))

    fun send(status: Int, data: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        if (status == 204 || data.isEmpty()) {
            // For HttpServer a length of -1 means no body, so an empty reply of any status goes
            // out with no body at all.
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, data.size.toLong())
            ex.responseBody.write(data)
        }
    }
}

internal fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
