/*
 * Checks Settings under Robolectric: split-tunnel exclusions are normalised, validated and kept in
 * insertion order, the Russian preset merges into them, and the chosen DNS preset, exclusions,
 * excluded apps and geoip-ru rule set reach the config SingBoxConfig.fromProfile renders.
 * addExclusion returns null when it stores an entry and a non-null value when it refuses one.
 */
package com.fenvebex.vpn

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun exclusionsAreNormalisedAndKeptInOrder() {
        // Cases: spaces trimmed and case lowered, a URL reduced to its host without scheme, port,
        // path or query, a plain IPv4 address, and a bracketed IPv6 address with its port removed
        // and hex lowered.
        for (raw in listOf(" Example.COM ", "https://Sub.Example.org:8443/path?q=1", "8.8.4.4", "[2001:DB8::1]:443")) {
            // The raw input is the assertion message, so a failure names the entry that was
            // refused.
            assertEquals(raw, null, Settings.addExclusion(ctx, raw))
        }
        assertEquals(listOf("example.com", "sub.example.org", "8.8.4.4", "[2001:db8::1]"), Settings.exclusions(ctx))
        Settings.removeExclusion(ctx, "sub.example.org")
        assertEquals(listOf("example.com", "8.8.4.4", "[2001:db8::1]"), Settings.exclusions(ctx))
    }

    @Test
    fun malformedOrRepeatedEntriesAreRefusedAndNotStored() {
        assertEquals(null, Settings.addExclusion(ctx, "example.com"))
        // Refused in turn: an ftp scheme, an octet above 255, only three octets, a space, a
        // leading hyphen, port 0, and a differently cased repeat of the stored example.com.
        for (raw in listOf("ftp://example.com", "999.1.1.1", "1.2.3", "exa mple.com", "-bad.com", "[::1]:0", "EXAMPLE.com")) {
            assertNotNull(raw, Settings.addExclusion(ctx, raw))
        }
        assertEquals(listOf("example.com"), Settings.exclusions(ctx))
    }

    @Test
    fun russianPresetMergesWithoutDuplicates() {
        Settings.addExclusion(ctx, "vk.com")
        // The preset is applied twice; the second call must leave the list unchanged.
        Settings.addRussianPreset(ctx)
        val once = Settings.exclusions(ctx)
        Settings.addRussianPreset(ctx)
        assertEquals(once, Settings.exclusions(ctx))
        // The user's own entry keeps first place ahead of the preset's entries.
        assertEquals("vk.com", once.first())
        assertEquals(once.distinct(), once)
        assertTrue(once.containsAll(listOf("ru", "xn--p1ai")))
    }

    @Test
    fun chosenSettingsReachTheRenderedConfig() {
        Settings.setDnsPreset(ctx, DnsPreset.ADGUARD)
        Settings.addExclusion(ctx, "example.com")
        Settings.addExclusion(ctx, "8.8.4.4")
        Settings.setAppExcluded(ctx, "org.example.bank", true)
        val vless = "vless://id@203.0.113.7:443?security=reality&pbk=key&sid=ab"
        val config = JSONObject(SingBoxConfig.fromProfile("vless", vless, Settings.options(ctx)))

        // The first DNS server carries the address the ADGUARD preset sets.
        assertEquals("94.140.14.14", config.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("server"))
        val route = config.getJSONObject("route").toString()
        assertTrue(route, route.contains("\"domain_suffix\":[\"example.com\"]"))
        // An IP exclusion becomes a /32 CIDR rule; JSONObject.toString escapes the slash, hence
        // the backslash in the expected text.
        assertTrue(route, route.contains("\"ip_cidr\":[\"8.8.4.4\\/32\"]"))
        assertTrue(config.getJSONArray("inbounds").toString().contains("org.example.bank"))
        // The RU rule set is on by default: the bundled sing-box binary rule set, staged as a file.
        val ruleSet = config.getJSONObject("route").getJSONArray("rule_set").getJSONObject(0)
        assertEquals("geoip-ru", ruleSet.getString("tag"))
        // The staged rule-set file must exist and begin with the three bytes "SRS".
        assertEquals("SRS", File(ruleSet.getString("path")).readBytes().copyOf(3).decodeToString())

        Settings.setGeoipRu(ctx, false)
        // With the setting off the rendered config no longer mentions the rule set at all.
        assertFalse(SingBoxConfig.fromProfile("vless", vless, Settings.options(ctx)).contains("geoip-ru"))
    }
}
