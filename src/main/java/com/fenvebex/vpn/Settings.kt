package com.fenvebex.vpn

import android.content.Context
import org.json.JSONArray

/**
 * User settings: DNS preset, exclusions from the VPN, RU-bypass, excluded apps and auto-connect.
 * Nothing here is secret, so it lives in plain private preferences, apart from the account.
 */
internal object Settings {
    private const val PREFS = "aegis-settings-v1"
    private const val KEY_DNS = "dns_preset"
    private const val KEY_EXCLUSIONS = "exclusions"     // JSON array, in the order added
    private const val KEY_AUTO_CONNECT = "auto_connect"
    private const val KEY_GEOIP_RU = "geoip_ru"
    private const val KEY_EXCLUDED_APPS = "excluded_apps"

    // Russian top-level domains and the big Russian services outside them; each goes through
    // ExclusionInput.normalize like a typed entry ("рф" becomes its punycode).
    private val RUSSIAN_PRESET = listOf(
        "ru", "рф", "su", "yandex.net", "yastatic.net", "vk.com", "userapi.com", "mycdn.me",
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Stored by id; an unknown or missing id reads back as the default preset.
    fun dnsPreset(ctx: Context): DnsPreset = DnsPreset.byId(prefs(ctx).getString(KEY_DNS, null))

    fun setDnsPreset(ctx: Context, preset: DnsPreset) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs(ctx).edit().putString(KEY_DNS, preset.id).apply()
    }

    fun exclusions(ctx: Context): List<String> {
        // A missing key reads as an empty array, so a fresh install has no exclusions; a stored
        // value that is not a JSON array makes JSONArray throw.
        val arr = JSONArray(prefs(ctx).getString(KEY_EXCLUSIONS, "[]"))
        return List(arr.length()) { arr.getString(it) }
    }

    private fun saveExclusions(ctx: Context, entries: List<String>) {
        prefs(ctx).edit().putString(KEY_EXCLUSIONS, JSONArray(entries).toString()).apply()
    }

    /** Null — добавлено; иначе текст ошибки для показа пользователю. */
    fun addExclusion(ctx: Context, raw: String): String? {
        // Nothing is saved when normalize rejects the input.
        val entry = ExclusionInput.normalize(raw)
            ?: return "Введите домен, адрес сайта или IP-адрес."
        val current = exclusions(ctx)
        // The duplicate check runs on the normalized form, so two spellings of one domain count as
        // the same entry.
        if (entry in current) return "$entry уже в списке."
        saveExclusions(ctx, current + entry)
        return null
    }

    fun removeExclusion(ctx: Context, entry: String) {
        // List minus drops only the first equal element; addExclusion and addRussianPreset keep
        // entries unique, so that removes the entry entirely.
        saveExclusions(ctx, exclusions(ctx) - entry)
    }

    // Entries already in the list keep their place; only missing ones are appended.
    fun addRussianPreset(ctx: Context) {
        // Preset entries that normalize rejects are dropped, while the rest are still added;
        // distinct keeps each entry's first occurrence.
        saveExclusions(ctx, (exclusions(ctx) + RUSSIAN_PRESET.mapNotNull(ExclusionInput::normalize)).distinct())
    }

    fun autoConnect(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_AUTO_CONNECT, false)

    fun setAutoConnect(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_AUTO_CONNECT, on).apply()
    }

    /**
     * RU-bypass counts as on until the user turns it off.
     */
    fun geoipRu(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_GEOIP_RU, true)

    fun setGeoipRu(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_GEOIP_RU, on).apply()
    }

    fun excludedApps(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(KEY_EXCLUDED_APPS, emptySet()) ?: emptySet()

    fun setAppExcluded(ctx: Context, pkg: String, excluded: Boolean) {
        // A copy: the set handed out by getStringSet must not be modified.
        val apps = excludedApps(ctx).toMutableSet()
        if (excluded) apps += pkg else apps -= pkg
        prefs(ctx).edit().putStringSet(KEY_EXCLUDED_APPS, apps).apply()
    }

    // The render options the tunnel config is built with; the RU rule set only when it is on and
    // could be unpacked.
    fun options(ctx: Context): SingBoxConfig.Opts = SingBoxConfig.Opts(
        dnsServer = dnsPreset(ctx).ip,
        excludeDomains = exclusions(ctx),
        geoipRuPath = if (geoipRu(ctx)) GeoipAsset.ensure(ctx) else null,
        excludeApps = excludedApps(ctx).sorted(),
    )
}
