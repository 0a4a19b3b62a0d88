package com.fenvebex.vpn

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val trialLocale: Locale = Locale.forLanguageTag("ru-RU")

internal fun trafficAmount(bytes: Long): String {
    val (base, unit) = when {
        // Zero is shown in gigabytes, so an empty quota reads "0 ГБ" rather than "0 Б".
        bytes == 0L -> 1_000_000_000L to "ГБ"
        bytes >= 1_000_000_000L -> 1_000_000_000L to "ГБ"
        bytes >= 1_000_000L -> 1_000_000L to "МБ"
        bytes >= 1_000L -> 1_000L to "КБ"
        else -> 1L to "Б"
    }
    val format = NumberFormat.getNumberInstance(trialLocale)
    format.maximumFractionDigits = 2
    format.roundingMode = RoundingMode.DOWN
    // Decimal units and DOWN rounding never overstate traffic: 1_999_999 bytes gives "1,99 МБ".
    // Division by a power of ten always terminates, so divide cannot throw.
    return "${format.format(BigDecimal.valueOf(bytes).divide(BigDecimal.valueOf(base)))} $unit"
}

internal fun TrialTraffic.deadlineText(): String {
    // A missing or unparseable expiresAt falls back to a fixed message instead of throwing.
    val date = runCatching {
        DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm z", trialLocale)
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(expiresAt))
    }.getOrElse { return "Сервис пока не подтвердил дату окончания пробы." }

    // Only an explicit true counts as expired; null reads as still running.
    return if (termExpired == true) "Пробный период закончился $date." else "Срок пробного периода до $date."
}
