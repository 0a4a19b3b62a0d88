/*
 * Runs one submit step of the email sign-in flow as a suspend function object over shared Compose
 * states. With no challenge it asks BootstrapClient for an email code and stores the challenge id
 * and retry time. With a challenge it verifies the pin and links the email to existing access,
 * passes an inactive account to onInactiveTrial, or activates the returned invite. Network calls
 * run on Dispatchers.IO. Failures become error text or the trial-device callback, and busy is
 * cleared on every exit.
 */
package com.fenvebex.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OnboardingEmailSubmit(
    private val existingAccess: String,
    private val context: Context,
    private val onFinishLink: (() -> Unit)?,
    private val onInactiveTrial: (String, BootstrapClient.Subscription) -> Unit,
    private val onActivate: (String) -> Unit,
    private val onTrialDeviceUsed: () -> Unit,
    private val challenge: MutableState<String>,
    private val transfer: MutableState<Boolean>,
    private val invite: MutableState<String>,
    private val email: MutableState<String>,
    private val mode: MutableState<String>,
    private val pin: MutableState<String>,
    private val retryAt: MutableState<Long>,
    private val error: MutableState<String>,
    private val inactive: MutableState<Boolean>,
    private val verified: MutableState<Boolean>,
    private val authOutcome: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (challenge.value.isBlank()) {
                val request = withContext(Dispatchers.IO) {
                    BootstrapClient.requestEmailCode(
                        email.value,
                        if (transfer.value) invite.value else existingAccess,
                        if (mode.value == "trial") "trial" else "",
                        ProfileStore.installationID(context),
                    )
                }
                challenge.value = request.id
                // A new challenge discards any pin typed for the previous one.
                pin.value = ""
                // retryAfter is treated as seconds, so a value of 30 puts retryAt 30,000 ms after
                // now.
                retryAt.value = System.currentTimeMillis() + request.retryAfter * 1_000L
            } else {
                val verification = withContext(Dispatchers.IO) {
                    BootstrapClient.verifyEmailCode(challenge.value, pin.value)
                }
                if (existingAccess.isNotBlank()) {
                    // The challenge is cleared before the check, so either outcome leaves the form
                    // ready to request a fresh code.
                    challenge.value = ""
                    // Linking proceeds only if the verified code matches existingAccess and the
                    // stored invite still equals it; otherwise an account-changed error is shown.
                    if (verification.inviteCode == existingAccess && ProfileStore.invite(context) == existingAccess) {
                        ProfileStore.storeVerifiedEmail(context, existingAccess, email.value)
                        onFinishLink?.invoke()
                    } else {
                        error.value = "Аккаунт изменился. Откройте его снова и проверьте почту."
                    }
                } else if (verification.inactive) {
                    inactive.value = true
                    challenge.value = ""
                    val status = withContext(Dispatchers.IO) {
                        BootstrapClient.fetchSubscription(verification.inviteCode)
                    }
                    val trialStatus = status.trial
                    // The trial path continues unless the trial access state is revoked; a null
                    // trial status counts as not revoked.
                    if (verification.trial && trialStatus?.accessState != "revoked") {
                        ProfileStore.storeVerifiedEmail(context, verification.inviteCode, email.value)
                        onInactiveTrial(
                            verification.inviteCode,
                            status.takeIf { it.known } ?: BootstrapClient.Subscription(
                                "expired",
                                "trial",
                                trial = TrialTraffic(verification.trialExpiresAt, null, null, null),
                            ),
                        )
                    } else error.value = status.trialAccessMessage
                        ?: "Подписка неактивна. Продлите её в личном кабинете и войдите снова."
                } else {
                    invite.value = verification.inviteCode
                    verified.value = true
                    // The outcome text depends on whether verification created a new account or
                    // found an existing one.
                    authOutcome.value = if (verification.created) {
                        "Аккаунт создан. Пробный период начался."
                    } else {
                        "Аккаунт найден. Входим по вашей почте."
                    }
                    ProfileStore.storeVerifiedEmail(context, invite.value, email.value)
                    onActivate(invite.value)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation never turns into an error
            // message.
            throw e
        } catch (e: Exception) {
            // For new sign-ins only, trial_device_used goes to onTrialDeviceUsed and returns
            // without error text; finally still clears busy.
            if (existingAccess.isBlank() &&
                e is BootstrapClient.BootstrapException &&
                e.errorCode == "trial_device_used"
            ) {
                onTrialDeviceUsed()
                return
            }
            // When the server reports the challenge consumed, challenge and pin are cleared so the
            // next submit requests a new code.
            if (e is BootstrapClient.BootstrapException && e.emailChallengeConsumed) {
                challenge.value = ""
                pin.value = ""
            }
            if (e is BootstrapClient.BootstrapException && e.errorCode == "email_has_account" &&
                existingAccess.isBlank()
            ) {
                // email_has_account during a new sign-in turns transfer mode off.
                transfer.value = false
            }
            // With existing access, email_has_account gets a fixed message; any other failure
            // shows the exception message or a generic fallback.
            error.value = if (
                existingAccess.isNotBlank() &&
                e is BootstrapClient.BootstrapException &&
                e.errorCode == "email_has_account"
            ) {
                "Эта почта уже относится к другому аккаунту. Укажите другую почту или обратитесь в поддержку."
            } else {
                e.message ?: "Не удалось войти. Попробуйте позже."
            }
        } finally {
            // Runs on success, error, early return and cancellation alike, so the spinner never
            // stays on.
            busy.value = false
        }
    }
}
