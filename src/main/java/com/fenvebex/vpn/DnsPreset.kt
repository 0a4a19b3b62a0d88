/*
 * Defines four resolver presets, each pairing a stored id with an IPv4 address and display text,
 * and maps a saved id back to its preset.
 */
package com.fenvebex.vpn

// Upstream DNS resolvers the user can choose from, looked up by id.
enum class DnsPreset(
    val id: String,
    val ip: String,
    val title: String,
    val subtitle: String,
) {
    CLOUDFLARE(
        "cloudflare", "1.1.1.1", "Cloudflare",
        "Быстрый, без логов. По умолчанию.",
    ),
    GOOGLE(
        "google", "8.8.8.8", "Google",
        "Самый распространённый.",
    ),
    QUAD9(
        "quad9", "9.9.9.9", "Quad9",
        "Швейцария, фильтрует малварь.",
    ),
    ADGUARD(
        "adguard", "94.140.14.14", "AdGuard",
        "Блокирует рекламу и трекеры.",
    );

    companion object {
        /**
         * Any null or unmatched id falls back to CLOUDFLARE, so callers always get a usable
         * preset.
         */
        fun byId(id: String?): DnsPreset = values().firstOrNull { it.id == id } ?: CLOUDFLARE
    }
}
