/*
 * Signs in by e-mail through the real MainActivity and TvActivity, from the onboarding buttons to
 * either the shell's tabs or the trial-end screen. signIn enters the address, ticks the toggle,
 * requests a code, reads it from BackendStandIn and submits it. waitFor idles the main looper
 * between checks of the semantics tree. The backend is reset before each test, and each scenario
 * is closed when its test ends.
 */
package com.fenvebex.vpn

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.fenvebex.vpn.standin.BackendStandIn
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** E-mail sign-in through the real activity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class EmailSignInActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        // idle() runs the looper's pending tasks without moving its clock forward, unlike the wait
        // in AppShellTest.
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Before
    fun start() {
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
        // System animations off: the orb then draws still, and Compose can settle while it connects.
        animationsOff()
    }

    /**
     * `step` is the onboarding button that picks the path, either a new trial or signing in to an
     * existing account.
     */
    private fun signIn(step: String, email: String) {
        rule.onNodeWithText(step).performClick()
        rule.onNodeWithText("Почта").performTextInput(email)
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("ПОЛУЧИТЬ КОД").performClick()
        waitFor("Код из письма")
        rule.onNodeWithText("Код из письма").performTextInput(BackendStandIn.loginCode(email)!!)
        rule.onNodeWithText("ВОЙТИ").performClick()
    }

    @Test
    fun aTrialByEmailReachesTheShell() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("ПОПРОБОВАТЬ БЕСПЛАТНО", "new@example.org")
            // The shell has arrived once every tab label is shown.
            Tab.entries.forEach { waitFor(it.label) }
        }
    }

    /** Signs in by e-mail, on [screen], to a trial that has ended: the trial-end screen shows. */
    private fun <A : MainActivity> signInToAnEndedTrial(screen: Class<A>): ActivityScenario<A> {
        // The account is tied to this address and has been expired for 60 seconds, so signing in
        // lands on the trial-end screen. The caller must close the returned scenario.
        val invite = BackendStandIn.createAccount("old@example.org")
        BackendStandIn.setExpiry(invite, Instant.now().minusSeconds(60))
        return ActivityScenario.launch(screen).also {
            signIn("ВОЙТИ В АККАУНТ", "old@example.org")
            waitFor("Пробный период закончился")
        }
    }

    @Test
    fun anEndedTrialShowsTheTrialEndScreenAndLogsOut() {
        signInToAnEndedTrial(MainActivity::class.java).use {
            rule.onNodeWithText("Продлить доступ").performClick()
            // "Продлить доступ" must start an ACTION_VIEW intent.
            assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.action)
            rule.onNodeWithText("Выйти из аккаунта").performClick()
            waitFor("ПОПРОБОВАТЬ БЕСПЛАТНО")
        }
    }

    /**
     * TvActivity fits the helper's MainActivity bound. The helper's wait for the trial-end screen
     * is the whole check, after which the scenario is closed.
     */
    @Test
    fun anEndedTrialOnTelevisionShowsTheTrialEndScreen() = signInToAnEndedTrial(TvActivity::class.java).close()
}
