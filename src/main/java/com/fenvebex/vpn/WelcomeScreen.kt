/*
 * Runs the first-launch card: a welcome step, then either a trial or a login that sends a one-time
 * code to an email address, verifies it and passes the resulting access code to the caller's
 * callbacks. The step is held in remembered strings and flags. One submit button either requests a
 * code or verifies one, depending on whether challengeEmail is set, and does the work in a
 * coroutine. The two private BootstrapClient extensions do the network calls on the IO dispatcher.
 * They share the emailChallenges map, so the id returned by a request is looked up by address at
 * verification, and a request must come before verifying that address.
 */
package com.fenvebex.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Первый экран: пробный период, вход по почте или привязка почты к коду доступа. */
@Composable
fun OnboardingCard(
    notice: String?,
    onActivate: (String) -> Unit,
    isTv: Boolean = false,
    prefill: String = "",
    onBack: (() -> Unit)? = null,
    isRegistered: Boolean = false,
    onDismiss: () -> Unit = {},
    onSubscribe: (String, BootstrapClient.Subscription) -> Unit = { _, _ -> },
    isFinished: Boolean = false,
    onFinish: () -> Unit = {},
) {
    // The step is a plain string compared throughout the card ("welcome", "trial", "login"). The
    // card starts on welcome only when there is no prefill and the user is not registered;
    // otherwise it opens directly on the login form.
    var screen by remember {
        mutableStateOf(if (prefill.isBlank() && !isRegistered) "welcome" else "login")
    }
    // Holds the code typed for linking. After a verification that ends on the verified step it
    // also holds the code returned by the service, which the connect button passes to onActivate.
    var accessCode by remember { mutableStateOf("") }
    // Starts true when a prefill is given, so the title and the submit label read as linking from
    // the first frame.
    var linkingEmail by remember { mutableStateOf(prefill.isNotBlank()) }
    // Shown on the verified step and replaced by login.statusLabel once verification succeeds.
    var redeemMessage by remember {
        mutableStateOf("Почта подтверждена")
    }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // A non-blank value means a code was sent to this trimmed address. It selects the code-entry
    // form and the verify branch of the submit button.
    var challengeEmail by remember { mutableStateOf("") }
    // Becomes true only in the last branch of a verification result, which swaps the form for the
    // connect step.
    var verified by remember { mutableStateOf(false) }
    var consent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showCabinet by remember { mutableStateOf(false) }
    // The epoch millis before which a new code request is refused; 0 means no wait. For example, a
    // request that succeeds at 1_000_000 sets it to 1_060_000.
    var nextCodeAt by remember { mutableStateOf(0L) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each step attaches this requester to one element: the main button or the first field. The
    // effect at the end of the card asks it for focus.
    val focusRequester = remember { FocusRequester() }

    // Builds a view intent for a page of the service site. If startActivity throws, for example
    // when no browser is installed, runCatching turns the failure into a long toast asking the
    // user to open the page on a phone.
    fun open(path: String) {
        val opened = runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/$path"))
            )
        }.isSuccess
        if (!opened) {
            Toast.makeText(
                context,
                "Откройте service.example/$path на телефоне",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // Adds the TV focus modifier only on TV; on phones the modifier is returned unchanged.
    fun Modifier.inputFocus(): Modifier = if (isTv) tvFocus() else this

    // With a prefill the card acts as a sub-flow, so back leaves through onBack. Otherwise it
    // resets the step state to welcome. The typed email, the code, consent and the cooldown are
    // kept.
    fun back() {
        if (prefill.isNotBlank()) {
            onBack?.invoke()
        } else {
            screen = "welcome"; challengeEmail = ""; verified = false
            showCabinet = false
            linkingEmail = false
            error = null; accessCode = ""
        }
    }

    // Back is intercepted on every step except welcome, and always when isFinished is true. While
    // a request is running, back does nothing, so a reset cannot happen under an active coroutine.
    BackHandler(enabled = isFinished || screen != "welcome") {
        if (isFinished) onFinish() else if (!busy) back()
    }

    // Colours are shared across the card; on TV the button text uses the light accent over a dark
    // container instead of dark text over the accent.
    val accent = Color(0xFFFAFAFA)
    val muted = Color(0xFFA1A1AA)
    val onAccent = if (isTv) accent else Color(0xFF09090B)
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = if (isTv) Color(0xFF252A31) else accent,
        contentColor = onAccent,
    )

    // Inside the box, the column is centred and capped in width on TV, scrolls, and is padded for
    // the system bars and the keyboard. The access-code link sits outside it in the corner.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF09090B)), contentAlignment = Alignment.TopStart) {
        if (!isTv) WelcomeBackground(Modifier.fillMaxSize())
        Column(
            modifier = Modifier
                .widthIn(max = if (isTv) 560.dp else Dp.Infinity)
                .fillMaxWidth()
                .align(Alignment.Center)
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 36.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The shield is largest on the phone's welcome step, medium on the other phone steps
            // and smallest on TV.
            Image(painterResource(R.drawable.aegis_shield), "Aegis",
                Modifier.size(if (isTv) 64.dp else if (screen == "welcome") 176.dp else 80.dp))
            Spacer(Modifier.height(18.dp))
            // The title is chosen in order: the finished state first, then the welcome and trial
            // steps, then linking versus returning.
            Text(when {
                    isFinished -> "Проба уже использована"
                    screen == "welcome" -> "Aegis"; screen == "trial" -> "Три дня для вас"
                    linkingEmail -> "Привязать почту"; else -> "С возвращением"
                }, color = accent,
                fontSize = if (screen == "welcome") 28.sp else 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            // The finished state replaces every step. Its main button only calls onFinish, and
            // error text and the back button are hidden in this state.
            if (isFinished) {
                Text(
                    "На этой установке уже был пробный период. Войдите по почте существующего аккаунта или выберите подписку.",
                    color = muted, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                Button(onClick = onFinish, Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .focusRequester(focusRequester).inputFocus(), colors = buttonColors) { Text("ВОЙТИ ПО ПОЧТЕ") }
                TextButton(onClick = { open("#pricing") }, Modifier.inputFocus()) {
                    Text("Выбрать тариф на сайте", color = accent)
                }
                if (isTv) Text("С телефона или компьютера · service.example/#pricing", color = muted)
            } else if (screen == "welcome") {
                Text("3 дня бесплатно · 10 ГБ", color = muted, fontSize = if (isTv) 18.sp else 14.sp)
                if (notice != null) {
                    Spacer(Modifier.height(16.dp))
                    Text(notice,
                        color = muted, fontSize = if (isTv) 18.sp else 12.sp, textAlign = TextAlign.Center)
                    TextButton(onClick = { open("cabinet.html") }, Modifier.inputFocus()) {
                        Text("Открыть кабинет", color = accent)
                    }
                }
                Spacer(Modifier.height(28.dp))
                // Starting a trial clears linkingEmail, so the code request sends the prefill
                // rather than a typed code and carries the "trial" intent.
                Button(onClick = {
                    screen = "trial"
                    linkingEmail = false
                }, Modifier.fillMaxWidth().height(52.dp)
                    .focusRequester(focusRequester).inputFocus(), colors = buttonColors,
                ) { Text(if (isTv) "▸  ПОЛУЧИТЬ ДОСТУП" else "ПОПРОБОВАТЬ БЕСПЛАТНО") }
                Spacer(Modifier.height(10.dp))
                // Login without linking asks only for consent and an address before a code can be
                // requested.
                OutlinedButton(onClick = {
                    screen = "login"
                    linkingEmail = false
                }, Modifier.fillMaxWidth().height(52.dp).inputFocus()) {
                    Text("ВОЙТИ В АККАУНТ", color = accent, fontSize = if (isTv) 18.sp else 14.sp)
                }
            } else if (verified) {
                // The verified step shows the status label from verification above the connect
                // action.
                Text(redeemMessage, color = muted, fontSize = if (isTv) 18.sp else 13.sp)
                if (notice != null) {
                    Text(notice,
                        color = muted, fontSize = if (isTv) 18.sp else 12.sp)
                    TextButton(onClick = { open("cabinet.html") }, Modifier.inputFocus()) {
                        Text("Открыть кабинет", color = accent)
                    }
                }
                // This button does not use inputFocus, and the focus effect skips the verified
                // step. On TV, focus lands on whichever element the system picks.
                Button(onClick = { onActivate(accessCode) },
                    Modifier.fillMaxWidth(), colors = buttonColors) { Text("ПОДКЛЮЧИТЬ") }
                // "Later" hands control to onFinish without activating the returned access code.
                TextButton(onClick = onFinish, Modifier.inputFocus()) {
                    Text("Позже", color = muted)
                }
            } else {
                // The email form is shown until a code has been sent; after that, the code form
                // replaces it.
                if (challengeEmail.isBlank()) {
                    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth()
                        .focusRequester(focusRequester),
                        enabled = !busy, label = { Text("Почта") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
                    // Привязка почты к уже выданному коду доступа
                    if (linkingEmail && prefill.isBlank()) {
                        // The typed access code is asked for only when linking without a prefill;
                        // with a prefill, the prefill is sent in its place.
                        OutlinedTextField(accessCode, { accessCode = it }, Modifier.fillMaxWidth(),
                            enabled = !busy, label = { Text("Код доступа") }, singleLine = true)
                    }
                    // Согласие с условиями и обработкой данных обязательно до запроса кода
                    Row(verticalAlignment = Alignment.Top) {
                        // Consent is part of canSubmit for the email form, so no code can be
                        // requested without it.
                        Checkbox(consent, { consent = it }, enabled = !busy)
                        Column(Modifier.padding(top = 12.dp)) {
                            Text(
                                "Принимаю условия и согласие на обработку данных (редакция от 18.11.2026, версия r3)",
                                color = muted,
                                fontSize = if (isTv) 18.sp else 10.sp,
                            )
                            Row {
                                TextButton(onClick = { open("offer.html") },
                                    contentPadding = PaddingValues(end = 12.dp)) {
                                    Text("Условия", color = muted, fontSize = if (isTv) 18.sp else 10.sp)
                                }
                                TextButton(onClick = { open("consent-2026-11-18-r3.html") },
                                    contentPadding = PaddingValues(0.dp)) {
                                    Text("Согласие", color = muted, fontSize = if (isTv) 18.sp else 10.sp)
                                }
                            }
                        }
                    }
                } else {
                    Text("Отправили код на $email", color = muted,
                        fontSize = if (isTv) 18.sp else 12.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // Each edit passes through normalizeEmailPin and keeps at most six characters;
                    // canSubmit then checks that all six are digits.
                    OutlinedTextField(code, { code = BootstrapClient.normalizeEmailPin(it).take(6) },
                        Modifier.fillMaxWidth().focusRequester(focusRequester),
                        enabled = !busy,
                        label = { Text("Код из письма") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true)
                    // Clearing challengeEmail returns to the email form. The id stored for the old
                    // address stays in emailChallenges and is replaced if that address is
                    // requested again.
                    TextButton(onClick = { challengeEmail = ""; error = null },
                        enabled = !busy) {
                        Text("Отправить код на другую почту", color = muted, fontSize = if (isTv) 18.sp else 14.sp)
                    }
                }
                // Set only after a failed verification, offering the cabinet page next to the
                // error.
                if (showCabinet) TextButton(onClick = { open("cabinet.html") }) {
                    Text("Открыть кабинет", color = accent)
                }
                Spacer(Modifier.height(12.dp))
                // Шаг кода: ровно шесть цифр; шаг почты: согласие, адрес и, при привязке, код доступа 6..64 символа.
                val canSubmit = !busy && if (challengeEmail.isNotBlank()) {
                    code.length == 6 && code.all { it in '0'..'9' }
                } else {
                    consent && email.contains('@') &&
                        (!linkingEmail || prefill.isNotBlank() ||
                            BootstrapClient.normalizeAccessCode(accessCode).length in 6..64)
                }
                // Only code requests are throttled by nextCodeAt; verification attempts are not.
                Button(onClick = {
                    if (challengeEmail.isBlank() && System.currentTimeMillis() < nextCodeAt) {
                        error = "Подождите минуту перед новым запросом."
                    } else {
                        busy = true
                        error = null
                        // The coroutine runs in the card's remembered scope, so it is cancelled
                        // when the card leaves composition.
                        scope.launch {
                            try {
                                if (challengeEmail.isBlank()) {
                                    val address = email.trim()
                                    // The code sent is the typed one when linking without a
                                    // prefill, otherwise the prefill (possibly blank). Only the
                                    // trial step adds the "trial" intent.
                                    BootstrapClient.requestEmailPin(
                                        context,
                                        address,
                                        if (linkingEmail && prefill.isBlank()) accessCode else prefill,
                                        if (screen == "trial") "trial" else "",
                                    )
                                    // These are set only after the request returns, so a failure
                                    // leaves the email form in place. The old code is cleared and
                                    // the one-minute cooldown starts.
                                    challengeEmail = address
                                    code = ""
                                    nextCodeAt = System.currentTimeMillis() + 60_000L
                                } else {
                                    // Verification uses the stored trimmed address, which is also
                                    // the key that requestEmailPin used for the challenge id.
                                    val login = BootstrapClient.verifyEmailPin(context, challengeEmail, code)
                                    val subscription = login.subscription
                                    // Branches are checked in order. A prefill closes the card
                                    // through onDismiss and onBack. A subscription goes to
                                    // onSubscribe. The trial step activates directly. Any other
                                    // result shows the verified step.
                                    when {
                                        prefill.isNotBlank() -> {
                                            onDismiss()
                                            onBack?.invoke()
                                        }
                                        subscription != null -> onSubscribe(login.accessCode, subscription)
                                        screen == "trial" -> onActivate(login.accessCode)
                                        else -> {
                                            accessCode = login.accessCode
                                            redeemMessage = login.statusLabel
                                            verified = true
                                        }
                                    }
                                }
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that leaving the card is not
                                // reported as a server error.
                                throw e
                            } catch (e: Exception) {
                                // The cabinet link appears only when verification fails, since
                                // challengeEmail is still blank after a failed request. A blank
                                // exception message falls back to the generic text.
                                showCabinet = challengeEmail.isNotBlank()
                                error = e.message ?: "Не удалось связаться с сервером"
                            } finally {
                                // The finally block clears busy on every outcome, including
                                // cancellation, so the inputs and back are enabled again.
                                busy = false
                            }
                        }
                    }
                },
                    Modifier.fillMaxWidth().height(52.dp).inputFocus(), enabled = canSubmit,
                    colors = buttonColors) {
                    // busy is checked first, so the label shows progress whichever step the
                    // request came from.
                    Text(when {
                        busy -> "Проверяем…"
                        challengeEmail.isNotBlank() -> "ВОЙТИ"
                        linkingEmail -> "ПРИВЯЗАТЬ ПОЧТУ"
                        else -> "ПОЛУЧИТЬ КОД"
                    }, color = onAccent, fontSize = if (isTv) 18.sp else 14.sp)
                }
            }
            if (!isFinished && error != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    error!!,
                    color = Color(0xFFFDA4AF),
                    fontSize = if (isTv) 18.sp else 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            if (!isFinished && screen != "welcome") {
                // Hidden on welcome, and disabled while busy for the same reason back is ignored
                // in the handler above.
                TextButton(onClick = ::back,
                    enabled = !busy) { Text("Назад", color = muted, fontSize = if (isTv) 18.sp else 14.sp) }
            }
        }
        // Вход по уже имеющемуся коду доступа: экран входа с привязкой почты
        if (!isFinished && screen == "welcome") {
            // Sets linkingEmail, so the login form shows the access-code field and the submit
            // label reads as linking.
            TextButton(onClick = {
                screen = "login"
                linkingEmail = true
            }, Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(8.dp).inputFocus()) {
                Text("У меня есть код доступа", fontSize = if (isTv) 18.sp else 12.sp)
            }
        }
        // The effect reruns whenever the step, the sent address, verification or the finished
        // state changes. runCatching absorbs the exception requestFocus throws when no element
        // holds the requester.
        LaunchedEffect(screen, challengeEmail, verified, isFinished) {
            // На TV фокус сразу на первом поле или главной кнопке текущего шага.
            if (isTv && (isFinished || !verified)) runCatching { focusRequester.requestFocus() }
        }
    }
}

/** Challenge ids by the address they were sent to: the card keeps only the address. */
private val emailChallenges = ConcurrentHashMap<String, String>()

/** What the card reads from a verified code. */
private class EmailLogin(
    val accessCode: String,
    /** Set only for an inactive trial that may still be kept; the card hands it to onSubscribe. */
    val subscription: BootstrapClient.Subscription?,
    val statusLabel: String,
)

/** requestEmailCode off the main thread; a trial request carries this installation's id. */
private suspend fun BootstrapClient.requestEmailPin(
    context: Context,
    email: String,
    accessCode: String,
    intent: String,
) = withContext(Dispatchers.IO) {
    // The id is keyed by the exact address sent, so a second request for the same address replaces
    // the earlier id. The installation id goes with every request, not only trial ones.
    emailChallenges[email] = requestEmailCode(email, accessCode, intent, ProfileStore.installationID(context)).id
}

/**
 * verifyEmailCode for the challenge sent to [email], off the main thread. An inactive account is
 * read through fetchSubscription: a trial (unless revoked) comes back with its subscription,
 * anything else fails with the service's message.
 */
private suspend fun BootstrapClient.verifyEmailPin(context: Context, email: String, code: String) =
    withContext(Dispatchers.IO) {
        // A missing id fails inside verifyEmailCode like an expired challenge.
        val identity = verifyEmailCode(emailChallenges[email].orEmpty(), code)
        // The subscription is fetched only for an inactive identity; an active account skips it,
        // and status stays null.
        val status = if (identity.inactive) fetchSubscription(identity.inviteCode) else null
        // This rejects an inactive account that is not a trial, and a trial whose access state is
        // "revoked". For example, an inactive trial with access state "expired" passes on to the
        // subscription hand-off.
        if (status != null && (!identity.trial || status.trial?.accessState == "revoked")) {
            throw BootstrapClient.BootstrapException(
                status.trialAccessMessage ?: "Подписка неактивна. Продлите её в личном кабинете и войдите снова.",
            )
        }
        // Stored before the card activates, so the address is saved when activation starts.
        ProfileStore.storeVerifiedEmail(context, identity.inviteCode, email)
        // The subscription is null for an active account and the fetched status when it is known.
        // The status label depends only on whether verification created the account.
        EmailLogin(
            identity.inviteCode,
            when {
                status == null -> null
                status.known -> status
                // Without a status from the service the trial is kept as ended, with verify's end date.
                else -> BootstrapClient.Subscription(
                    "expired",
                    "trial",
                    trial = TrialTraffic(identity.trialExpiresAt, null, null, null),
                )
            },
            if (identity.created) "Аккаунт создан. Пробный период начался." else "Аккаунт найден. Входим по вашей почте.",
        )
    }
