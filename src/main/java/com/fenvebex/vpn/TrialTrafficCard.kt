/*
 * Renders the trial-access card for a subscription: a heading, a traffic meter, the deadline, a
 * status message, an optional usage breakdown and a subscribe button whose layout changes on
 * television. TrialBalanceMeter turns the trial's balance into a text line and a progress bar
 * colored by how much remains. AdminAccessCard shows either the admin expiry date or an
 * unlimited-access note. The cards only read subscription fields and keep no state of their own.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TrialTrafficCard(
    sub: BootstrapClient.Subscription,
    onRenew: () -> Unit,
    details: Boolean = false,
    television: Boolean = false,
) {
    // Returns without drawing anything when the subscription has no trial, so callers can place
    // the card without checking first.
    val trial = sub.trial ?: return
    val balance = trial.balance
    val bodySize = if (television) 18.sp else 14.sp
    PremiumCard {
        Text("Пробный доступ", color = appMuted, fontSize = bodySize)
        Spacer(Modifier.height(6.dp))
        TrialBalanceMeter(trial, appText, appMuted)
        Spacer(Modifier.height(6.dp))
        Text(trial.deadlineText(), color = appTextSoft, fontSize = bodySize)
        // A trialAccessMessage from the subscription takes priority; otherwise the first matching
        // case wins, so an expired subscription is reported even when the balance is unknown.
        val message = sub.trialAccessMessage ?: when {
            sub.expired ->
                "Сервис сообщил, что доступ приостановлен."
            balance == null ->
                "Сервис пока не подтвердил доступный объём. Проверяем его при открытом приложении."
            // Uses integer division: with a limit of 1000 the threshold is 100, so 100 available
            // already shows the low-traffic warning.
            balance.available <= balance.limit / 10 ->
                "Осталось не больше 10% пробного трафика. Оформите подписку, чтобы сохранить подключение."
            else ->
                "Лимит общий для всех устройств. Проба действует до конца срока или окончания доступного трафика."
        }
        if (message != null) {
            Text(message, color = appMuted, fontSize = bodySize)
        }
        // The breakdown appears only when details is requested and the balance is known; the
        // uncertain and stranded lines are added only when their values are positive.
        if (details && balance != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Измеренный расход · ${balance.measured.trafficAmount()}",
                color = appTextSoft,
                fontSize = bodySize,
            )
            if (balance.uncertain > 0) {
                Text(
                    "Расход не подтверждён счётчиком · ${balance.uncertain.trafficAmount()}",
                    color = appMuted,
                    fontSize = bodySize,
                )
            }
            if (balance.stranded > 0) {
                Text(
                    "Недоступно на выведенных локациях · ${balance.stranded.trafficAmount()}",
                    color = appMuted,
                    fontSize = bodySize,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // On television the card uses TvButton and adds a hint to open the cabinet from a phone or
        // computer.
        if (television) {
            TvButton("Оформить подписку", onRenew)
            Text(
                "Кабинет с телефона или компьютера · service.example/cabinet.html",
                color = appMuted,
                fontSize = bodySize,
            )
        } else {
            PremiumButton("Оформить подписку", onRenew, Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun TrialBalanceMeter(trial: TrialTraffic, textColor: Color, trackColor: Color) {
    val balance = trial.balance
    Text(
        if (balance != null) {
            "Доступно ${balance.available.trafficAmount()} из ${balance.limit.trafficAmount()}"
        } else {
            "Остаток трафика неизвестен"
        },
        color = textColor,
        style = MaterialTheme.typography.titleLarge,
    )
    Spacer(Modifier.height(6.dp))
    // The fraction is null when the balance is unknown, and the bar is then drawn empty; for
    // example, 250 of 1000 gives 0.25.
    val fraction = balance?.let { it.available.toDouble() / it.limit.toDouble() }
    // The accent is the track color when the balance is unknown, one color at exactly zero,
    // another at or below a tenth of the limit, and a third otherwise.
    val accent = when {
        balance == null -> trackColor
        balance.available == 0L -> Color(0xFFED6068)
        balance.available <= balance.limit / 10 -> Color(0xFFD69C22)
        else -> Color(0xFF40AF78)
    }
    // When nothing is left, the track takes the accent color so the whole bar shows that color
    // rather than an empty track.
    LinearProgressIndicator(
        progress = { fraction?.toFloat() ?: 0f },
        modifier = Modifier.fillMaxWidth().height(5.dp),
        color = accent,
        trackColor = if (balance?.available == 0L) accent else trackColor.copy(alpha = 0.32f),
    )
}

@Composable
fun AdminAccessCard(sub: BootstrapClient.Subscription) {
    PremiumCard {
        Text("Доступ администратора", color = appText, style = MaterialTheme.typography.titleLarge)
        // A blank adminExpiresAt means there is no end date; otherwise partnerDate formats it for
        // display.
        Text(
            if (sub.adminExpiresAt.isBlank()) {
                "Без ограничения срока и трафика."
            } else {
                "До ${partnerDate(sub.adminExpiresAt)} · без ограничения трафика."
            },
            color = appTextSoft,
        )
    }
}
