package com.fenvebex.vpn

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun vless(host: String, loc: String) =
        Profile("vless", "VLESS+Reality", "vless://id@$host:443?security=reality&pbk=k", loc)

    @Test
    fun refreshKeepsTheActiveLocationAndItRendersFromTheNewProfile() {
        assertNull(ProfileStore.activeConfig(ctx))
        ProfileStore.save(ctx, listOf(vless("203.0.113.1", "nl"), vless("203.0.113.2", "de")), "CODE1", "dev1")
        ProfileStore.setActive(ctx, 1)
        ProfileStore.refresh(ctx, listOf(vless("203.0.113.3", "fi"), vless("203.0.113.4", "nl"), vless("203.0.113.5", "de")), "dev1")

        assertEquals(2, ProfileStore.activeIndex(ctx))
        assertEquals("de", ProfileStore.activeProfile(ctx)?.locationId)
        assertTrue(ProfileStore.buildActiveConfig(ctx).contains("\"server\":\"203.0.113.5\""))
    }

    @Test
    fun queuedRevocationSurvivesAFailedFlushAndAReset() {
        ProfileStore.queueRevocation(ctx, "CODE1", "dev1")
        ProfileStore.queueRevocation(ctx, "CODE1", "dev1")
        ProfileStore.flushRevocations(ctx) { _, _ -> throw IOException("offline") }
        ProfileStore.clear(ctx)
        assertTrue(ProfileStore.hasPendingRevocation(ctx, "CODE1"))

        val revoked = mutableListOf<String>()
        ProfileStore.flushRevocations(ctx) { code, device -> revoked += "$code/$device" }
        assertEquals(listOf("CODE1/dev1"), revoked)
        assertFalse(ProfileStore.hasPendingRevocation(ctx, "CODE1"))
    }
}
