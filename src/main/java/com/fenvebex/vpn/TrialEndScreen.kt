/*
 * Shows the screen for a trial whose access has stopped, or nothing at all when the subscription
 * has no trial. A saveable page string switches between the main end view and two sub-pages,
 * account and support, and Back returns to the end view. The end view picks a headline and a body
 * message from the trial's state, shows the deadline and the balance meter, and passes renew and
 * logout to the caller's callbacks. On TV the renew button takes focus on entry, buttons get
 * tvFocus, and the background art is skipped.
 */
package com.fenvebex.vpn

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TrialEndScreen(
    sub: BootstrapClient.Subscription,
    invite: String,
    tv: Boolean,
    onRenew: () -> Unit,
    onLogout: () -> Unit,
    account: @Composable (() -> Unit) -> Unit,
) {
    // A null trial makes the composable emit nothing and return before any state is remembered.
    val trial = sub.trial ?: return
    // Current page: "end", "account" or "support"
    var page by rememberSaveable(invite) { mutableStateOf("end") }
    // Remembered so that the same requester is attached to the renew button and used by the
    // LaunchedEffect below.
    val renewFocus = remember { FocusRequester() }
    val textPrimary = Color(0xFFFAFAFA)
    val textSecondary = Color(0xFFC4C6CB)

    // Back is intercepted only on a sub-page; on the end page it passes on to other handlers.
    BackHandler(enabled = page != "end") { page = "end" }
    // The sub-page branch returns early, so the LaunchedEffect below leaves composition; coming
    // back to "end" composes it again and refocuses renew on TV.
    if (page != "end") {
        Column(
            modifier = Modifier.fillMaxSize().background(appCanvas).safeDrawingPadding().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(
                onClick = { page = "end" },
                modifier = if (tv) Modifier.tvFocus() else Modifier,
            ) { Text("Назад", color = appText) }
            if (page == "support") {
                Text("Поддержка", color = appText, style = MaterialTheme.typography.headlineMedium)
                // weight(1f) gives the chat all the column height left under the back button and
                // title.
                HumanSupportChat(invite, {}, Modifier.weight(1f))
            } else {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The account slot gets a callback that switches to support, so the caller's
                    // account content can open support without touching page.
                    account { page = "support" }
                }
            }
        }
        return
    }
    // The effect runs after this composition, by which time focusRequester is attached to the
    // renew button, so requestFocus has a target.
    LaunchedEffect(tv) { if (tv) renewFocus.requestFocus() }
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF09090B)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (!tv) {
            WelcomeBackground(Modifier.fillMaxSize())
        }
        // widthIn then fillMaxWidth makes the column fill the width up to 560dp and stay centred
        // on wider screens; verticalScroll keeps all of it reachable on short screens.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.aegis_shield),
                contentDescription = "Aegis",
                modifier = Modifier.size(if (tv) 56.dp else 88.dp),
            )
            Text(
                when {
                    // Checked in order: revoked, past term, blocked, exhausted, else paused.
                    // Nullable pastTerm() and exhausted count as false when null, so a trial that
                    // is past term and also blocked gets the "trial period ended" headline.
                    trial.accessState == "revoked" -> "Доступ отозван"
                    trial.pastTerm() == true -> "Пробный период закончился"
                    trial.accessBlocked -> "Доступ приостановлен"
                    trial.exhausted == true -> "Пробный трафик закончился"
                    else -> "Подключение приостановлено"
                },
                color = textPrimary,
                fontSize = if (tv) 29.sp else 31.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                lineHeight = 36.sp,
            )
            Text(
                trial.deadlineText(),
                color = textSecondary,
                fontSize = if (tv) 17.sp else 14.sp,
                textAlign = TextAlign.Center,
            )
            TrialBalanceMeter(trial, textPrimary, textSecondary)
            // This text uses its own order and ignores accessState, so a revoked trial with
            // accessBlocked false, pastTerm() false and exhausted null falls through to the last,
            // generic message.
            Text(
                if (trial.accessBlocked && trial.pastTerm() != true)
                    "Проверьте статус в кабинете или напишите в поддержку."
                else if (trial.pastTerm() == true || trial.exhausted == true)
                    "Можно продлить доступ в этом аккаунте. История обращений доступна в поддержке."
                else
                    "Сервис пока не подтвердил возможность подключения. Мы проверим доступ снова. Кабинет и поддержка доступны.",
                color = textSecondary,
                fontSize = if (tv) 17.sp else 14.sp,
                textAlign = TextAlign.Center,
            )
            // The focus requester is attached on every device, while tvFocus is added only on TV.
            Button(
                onClick = onRenew,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .focusRequester(renewFocus)
                    .then(if (tv) Modifier.tvFocus() else Modifier),
                colors = ButtonDefaults.buttonColors(containerColor = textPrimary, contentColor = Color.Black),
            ) { Text("Продлить доступ") }
            if (tv) {
                // This extra line of text appears only on TV, under the renew button.
                Text("service.example/cabinet.html", color = textSecondary, fontSize = 16.sp)
            }
            // Either button sets page, and the next recomposition takes the early-return sub-page
            // branch.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                TextButton(
                    onClick = { page = "account" },
                    modifier = if (tv) Modifier.tvFocus() else Modifier,
                ) { Text("Мой аккаунт", color = textPrimary) }
                TextButton(
                    onClick = { page = "support" },
                    modifier = if (tv) Modifier.tvFocus() else Modifier,
                ) { Text("Поддержка", color = textPrimary) }
            }
            // Logout is left to the caller, and page is not reset here.
            TextButton(
                onClick = onLogout,
                modifier = if (tv) Modifier.tvFocus() else Modifier,
            ) { Text("Выйти из аккаунта", color = textSecondary) }
        }
    }
}
