/*
 * Calls BootstrapClient, LocationRefreshApi and Updater directly against BackendStandIn, without
 * any activity. start resets the backend before each test. Each test creates the accounts and
 * devices it needs, then checks both the client's return values and, through BackendStandIn, what
 * the server recorded.
 */
package com.fenvebex.vpn

import com.fenvebex.vpn.standin.BackendStandIn
import java.io.File
import java.nio.file.Files
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** The app's own backend clients against the running stand-in (names pointed here by pom.xml). */
class BackendClientsTest {
    @Before
    fun start() {
        // BackendStandIn is started and then reset before every test.
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
    }

    @Test
    fun redeemRendersProfilesThenListsAndRevokesDevices() {
        val invite = BackendStandIn.createAccount()
        val result = BootstrapClient.redeemInvite(invite, "Pixel", "a".repeat(32))
        // Three locations are offered, and the profiles cover these three kinds. Each raw config
        // is passed to SingBoxConfig.fromProfile; the test fails if that throws.
        assertEquals(3, result.locationsOffered)
        assertEquals(setOf("vless", "hysteria2", "amneziawg"), result.profiles.map { it.kind }.toSet())
        result.profiles.forEach { SingBoxConfig.fromProfile(it.kind, it.rawConfig) }
        assertEquals(listOf(result.deviceId), BootstrapClient.listOwnDevices(invite).map { it.deviceId })
        // The returned name has the surrounding spaces trimmed: " Кухня " comes back as "Кухня".
        assertEquals("Кухня", BootstrapClient.renameOwnDevice(invite, result.deviceId, " Кухня "))
        BootstrapClient.revokeOwnDevice(invite, result.deviceId)
        assertEquals("revoked", BootstrapClient.listOwnDevices(invite).single().status)
        // A repeated revocation still succeeds, so queued revocations drain.
        BootstrapClient.revokeOwnDevice(invite, result.deviceId)
    }

    @Test
    fun deviceLimitListsTheRegisteredDevices() {
        val invite = BackendStandIn.createAccount()
        BackendStandIn.setDeviceLimit(invite, 1)
        val first = BootstrapClient.redeemInvite(invite, "one").deviceId
        // Redeeming again with previousDeviceID=first returns the same device, so the limit of 1
        // is not hit.
        assertEquals(first, BootstrapClient.redeemInvite(invite, "one", previousDeviceID = first).deviceId)
        try {
            // A second device without previousDeviceID exceeds the limit. The exception carries
            // the limit and the devices already registered.
            BootstrapClient.redeemInvite(invite, "two")
            fail()
        } catch (e: BootstrapClient.TooManyDevicesException) {
            assertEquals(1, e.limit)
            assertEquals(listOf(first), e.devices.map { it.deviceId })
        }
    }

    @Test
    fun subscriptionOfTrialExpiredAndUnknownCode() {
        // createAccount with no arguments gives an account that reports plan "trial".
        val trial = BackendStandIn.createAccount()
        val status = BootstrapClient.fetchSubscription(trial)
        assertEquals("active", status.status)
        assertEquals("trial", status.plan)
        assertEquals(false, status.trial?.exhausted)
        // Moving the expiry 60 seconds into the past makes the status expired and trialGate. After
        // that, redeeming fails with errorCode "subscription_expired".
        BackendStandIn.setExpiry(trial, Instant.now().minusSeconds(60))
        val ended = BootstrapClient.fetchSubscription(trial)
        assertTrue(ended.expired && ended.trialGate)
        try {
            BootstrapClient.redeemInvite(trial)
            fail()
        } catch (e: BootstrapClient.BootstrapException) {
            assertEquals("subscription_expired", e.errorCode)
        }
        // An unknown code returns the UNKNOWN_SUBSCRIPTION value instead of throwing.
        assertEquals(BootstrapClient.UNKNOWN_SUBSCRIPTION, BootstrapClient.fetchSubscription("NOSUCHCODE42"))
    }

    @Test
    fun emailCodeWrongThenRight() {
        val challenge = BootstrapClient.requestEmailCode(" Ann@Example.org ", intent = "trial", installationId = "b".repeat(32))
        val code = BackendStandIn.loginCode("ann@example.org")!!
        try {
            // Picks a code that cannot be the real one: if the real code is "000000" it sends
            // "111111", otherwise it sends "000000". For example, real "482913" gives "000000".
            BootstrapClient.verifyEmailCode(challenge.id, if (code == "000000") "111111" else "000000")
            fail()
        } catch (e: BootstrapClient.BootstrapException) {
            assertEquals("invalid_login_code", e.errorCode)
            // The wrong code must leave the challenge unconsumed, so the right code still works on
            // the same challenge id below.
            assertTrue(!e.emailChallengeConsumed)
        }
        val identity = BootstrapClient.verifyEmailCode(challenge.id, code)
        assertTrue(identity.created && identity.trial && !identity.inactive)
        assertEquals(true, BootstrapClient.fetchSubscription(identity.inviteCode).emailLinked)
    }

    @Test
    fun locationsMatchProfileLocations() {
        // The set of location ids must equal the set of location ids across the redeemed profiles.
        val ids = BootstrapClient.locations().map { it.id }
        val invite = BackendStandIn.createAccount()
        assertEquals(ids.toSet(), BootstrapClient.redeemInvite(invite).profiles.map { it.locationId }.toSet())
    }

    @Test
    fun locationRefreshPollReturnsTheRequestedOperation() {
        val invite = BackendStandIn.createAccount()
        val device = BootstrapClient.redeemInvite(invite).deviceId
        // A poll with an empty id returns null while nothing is requested. After a request it
        // returns that operation's id, and once "received" is reported it returns null again.
        assertNull(LocationRefreshApi.post(invite, LocationRefreshReport(device, "", "poll")))
        val id = BackendStandIn.requestLocationRefresh(invite, device)
        assertEquals(id, LocationRefreshApi.post(invite, LocationRefreshReport(device, "", "poll")))
        LocationRefreshApi.post(invite, LocationRefreshReport(device, id, "received"))
        assertNull(LocationRefreshApi.post(invite, LocationRefreshReport(device, "", "poll")))
        // A "started" report is turned into an applied one using a refresh redemption. After it is
        // posted, the server's phase is "applied".
        val applied = LocationRefreshReport(device, id, "started").applied(BootstrapClient.redeemInvite(invite, refresh = true))
        LocationRefreshApi.post(invite, applied)
        assertEquals("applied", BackendStandIn.refreshPhase(id))
    }

    @Test
    fun updateCheckAndResumedDownload() {
        // Before anything is published, there is no update for "2.3.10".
        assertNull(Updater.check("2.3.10"))
        // The bytes follow a repeating pattern, so a resumed part placed at the wrong offset would
        // not match the original.
        val apk = ByteArray(300_000) { (it * 31).toByte() }
        BackendStandIn.publishUpdate("2.4.0", apk)
        val info = Updater.check("2.3.10")!!
        // The first download breaks after 100000 bytes. downloadTo must resume with a Range header
        // starting at that byte and still produce the whole file.
        BackendStandIn.interruptNextDownload(100_000)
        val dir = Files.createTempDirectory("updates").toFile()
        val file: File = Updater.downloadTo(dir, info, {}, {})
        assertTrue(apk.contentEquals(file.readBytes()))
        assertEquals("bytes=100000-", BackendStandIn.seen().last().headers["range"])
    }
}
