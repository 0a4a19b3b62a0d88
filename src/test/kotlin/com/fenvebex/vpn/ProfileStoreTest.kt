/*
 * Checks ProfileStore under Robolectric: saving profiles for an invite and device, choosing the
 * active one, rendering its config, refreshing the list and queueing revocations. The render
 * helper saves one profile, makes it active and returns the built config, so each parsing case
 * needs one call. Refresh and revocation cases drive several ProfileStore calls in sequence,
 * checking what carries over from one to the next.
 */
package com.fenvebex.vpn

import android.util.Base64
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Builds a VLESS Reality profile that differs only in host and location id, so tests can tell
     * which entry is rendered.
     */
    private fun vless(host: String, loc: String) =
        Profile("vless", "VLESS+Reality", "vless://id@$host:443?security=reality&pbk=k", loc)

    private fun render(kind: String, raw: String): String {
        ProfileStore.save(ctx, listOf(Profile(kind, kind, raw, "nl")), "CODE1", "dev1")
        ProfileStore.setActive(ctx, 0)
        return ProfileStore.buildActiveConfig(ctx)
    }

    @Test
    fun aPlusInAHysteriaPasswordStaysAPlus() {
        // The plus signs in both the userinfo password and the obfs-password must survive parsing
        // instead of becoming spaces, as form-style decoding would make them.
        val out = JSONObject(render("hysteria2", "hy2://a+b/c=@203.0.113.1:8443?obfs=salamander&obfs-password=x+y#nl"))
            .getJSONArray("outbounds").getJSONObject(0)
        assertEquals("a+b/c=", out.getString("password"))
        assertEquals("x+y", out.getJSONObject("obfs").getString("password"))
    }

    @Test
    fun anAmneziaLinkWithoutItsJsonFailsAsAParseError() {
        for (payload in listOf("not json", "{\"containers\":[{\"container\":\"amnezia-awg\",\"amnezia-awg\":{}}]}")) {
            val link = "vpn://" + Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)
            assertThrows(AmneziaWgParseError::class.java) { render("amneziawg", link) }
        }
    }

    @Test
    fun refreshKeepsTheActiveLocationAndItRendersFromTheNewProfile() {
        // Nothing is active before the first save.
        assertNull(ProfileStore.activeConfig(ctx))
        ProfileStore.save(ctx, listOf(vless("203.0.113.1", "nl"), vless("203.0.113.2", "de")), "CODE1", "dev1")
        ProfileStore.setActive(ctx, 1)
        // The active entry was index 1, location "de"; in the new list "de" sits at index 2, so
        // the store follows the location and the config uses host 203.0.113.5.
        ProfileStore.refresh(ctx, listOf(vless("203.0.113.3", "fi"), vless("203.0.113.4", "nl"), vless("203.0.113.5", "de")), "dev1")

        assertEquals(2, ProfileStore.activeIndex(ctx))
        assertEquals("de", ProfileStore.activeProfile(ctx)?.locationId)
        assertTrue(ProfileStore.buildActiveConfig(ctx).contains("\"server\":\"203.0.113.5\""))
    }

    @Test
    fun queuedRevocationSurvivesAFailedFlushAndAReset() {
        ProfileStore.queueRevocation(ctx, "CODE1", "dev1")
        // The same code and device are queued twice, yet the successful flush reports them once.
        ProfileStore.queueRevocation(ctx, "CODE1", "dev1")
        // A flush that fails keeps the queue, and clear() does not empty it either.
        ProfileStore.flushRevocations(ctx) { _, _ -> throw IOException("offline") }
        ProfileStore.clear(ctx)
        assertTrue(ProfileStore.hasPendingRevocation(ctx, "CODE1"))

        val revoked = mutableListOf<String>()
        ProfileStore.flushRevocations(ctx) { code, device -> revoked += "$code/$device" }
        assertEquals(listOf("CODE1/dev1"), revoked)
        assertFalse(ProfileStore.hasPendingRevocation(ctx, "CODE1"))
    }
}
