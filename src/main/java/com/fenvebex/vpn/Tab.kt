package com.fenvebex.vpn

/**
 * The four bottom tabs of the app shell with their labels:
 * Главная / Локации / Настройки / Мой аккаунт.
 */
enum class Tab(val label: String) {
    HOME("Главная"),
    LOCATIONS("Локации"),
    SETTINGS("Настройки"),
    ACCOUNT("Мой аккаунт"),
}
