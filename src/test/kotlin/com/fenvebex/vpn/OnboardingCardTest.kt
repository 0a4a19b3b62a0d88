/*
 * Tests OnboardingCard and TrialEndScreen directly, without an activity, against BackendStandIn.
 * The tests observe the result through the callbacks they pass in, or through ProfileStore and
 * BackendStandIn. askCode and enterCode fill the e-mail form. await matches text by substring. The
 * backend is reset before each test.
 */
package com.fenvebex.vpn

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenvebex.vpn.standin.BackendStandIn
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The onboarding card and the trial-end screen against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingCardTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun start() {
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
    }

    /**
     * substring = true lets a message match even when it is part of a longer text.
     */
    private fun await(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun askCode(email: String) {
        compose.onNodeWithText("Почта").performTextInput(email)
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("ПОЛУЧИТЬ КОД").performClick()
    }

    private fun enterCode(code: String) {
        // Replacing the text instead of appending lets a second attempt overwrite a wrong code.
        compose.onNodeWithText("Код из письма").performTextReplacement(code)
        compose.onNodeWithText("ВОЙТИ").performClick()
    }

    @Test
    fun signsInByEmailAfterAWrongCode() {
        val invite = BackendStandIn.createAccount("ann@example.org")
        var activated: String? = null
        // The card reports the code it activates through this callback.
        compose.setContent { OnboardingCard(null, { activated = it }) }
        compose.onNodeWithText("ВОЙТИ В АККАУНТ").performClick()
        askCode("Ann@Example.org")
        await("Код из письма")
        val code = BackendStandIn.loginCode("ann@example.org")!!
        // The wrong code is chosen so that it never equals the real one. The card must show the
        // error and still accept the right code afterwards.
        enterCode(if (code == "000000") "111111" else "000000")
        await("Код не подошёл или истёк")
        enterCode(code)
        await("Аккаунт найден. Входим по вашей почте.")
        compose.onNodeWithText("ПОДКЛЮЧИТЬ").performClick()
        assertEquals(invite, activated)
        // The bound e-mail is stored in lower case, although the address was typed with capitals.
        assertEquals("ann@example.org", ProfileStore.boundEmail(RuntimeEnvironment.getApplication(), invite))
    }

    @Test
    fun anEndedTrialSignsInToBeKept() {
        val invite = BackendStandIn.createAccount("old@example.org")
        BackendStandIn.setExpiry(invite, Instant.now().minusSeconds(60))
        var kept: Pair<String, BootstrapClient.Subscription>? = null
        // An ended trial goes to onSubscribe with the account code and a subscription that has
        // trialGate set, not to the activation callback.
        compose.setContent { OnboardingCard(null, {}, onSubscribe = { code, sub -> kept = code to sub }) }
        compose.onNodeWithText("ВОЙТИ В АККАУНТ").performClick()
        askCode("old@example.org")
        await("Код из письма")
        enterCode(BackendStandIn.loginCode("old@example.org")!!)
        compose.waitUntil(20_000) { kept != null }
        assertEquals(invite, kept!!.first)
        assertTrue(kept!!.second.trialGate)
    }

    @Test
    fun aSecondTrialOnThisInstallationIsRefused() {
        var activated: String? = null
        // Incrementing `entry` remounts the card with fresh state. This repeats the trial flow on
        // the same installation.
        var entry by mutableStateOf(0)
        compose.setContent { key(entry) { OnboardingCard(null, { activated = it }) } }
        compose.onNodeWithText("ПОПРОБОВАТЬ БЕСПЛАТНО").performClick()
        askCode("one@example.org")
        await("Код из письма")
        enterCode(BackendStandIn.loginCode("one@example.org")!!)
        compose.waitUntil(20_000) { activated != null }
        assertEquals("trial", BootstrapClient.fetchSubscription(activated!!).plan)
        // The key is changed in runOnIdle so the remount happens once the first flow has settled.
        compose.runOnIdle { entry++ }
        compose.onNodeWithText("ПОПРОБОВАТЬ БЕСПЛАТНО").performClick()
        askCode("two@example.org")
        await("На этом устройстве пробный период уже использован")
        // The refused trial must send no e-mail to the second address.
        assertTrue(BackendStandIn.outbox("two@example.org").isEmpty())
    }

    @Test
    fun trialEndScreenRenewsOpensTheAccountAndLogsOut() {
        val invite = BackendStandIn.createAccount()
        BackendStandIn.setExpiry(invite, Instant.now().minusSeconds(60))
        val ended = BootstrapClient.fetchSubscription(invite)
        val done = mutableListOf<String>()
        compose.setContent {
            // The account page is passed as the last lambda, and the two callbacks record their
            // actions in order.
            TrialEndScreen(ended, invite, false, { done += "renew" }, { done += "logout" }) { Text("Страница аккаунта") }
        }
        compose.onNodeWithText("Пробный период закончился").assertExists()
        compose.onNodeWithText("Продлить доступ").performClick()
        compose.onNodeWithText("Мой аккаунт").performClick()
        // "Мой аккаунт" shows the passed account content inside the screen, and "Назад" returns to
        // the trial-end screen.
        compose.onNodeWithText("Страница аккаунта").assertExists()
        compose.onNodeWithText("Назад").performClick()
        compose.onNodeWithText("Выйти из аккаунта").performClick()
        // Only renew and logout invoke the callbacks here; opening the account page and going back
        // invoke neither.
        assertEquals(listOf("renew", "logout"), done)
    }
}
