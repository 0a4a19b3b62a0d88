/*
 * Runs MainActivity and TvActivity under Robolectric and checks what the shell shows and what
 * reaches BackendStandIn. Most tests seed an account through signedIn, which does a real invite
 * redemption and saves the result with ProfileStore. They then launch the activity, move between
 * tabs by their visible Russian labels, and wait with waitUntil. waitUntil moves the paused main
 * looper's clock forward, so background replies and timed polls can land. Unlike the other test
 * classes here, start never calls reset, so each test that needs an account creates a fresh one.
 * Every launched scenario is recorded and closed after the test.
 */
package com.fenvebex.vpn

import android.animation.ValueAnimator
import android.content.ClipboardManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import com.fenvebex.vpn.standin.BackendStandIn
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Turns the system's animations off, as a user may: animated pieces then draw still. */
internal fun animationsOff() {
    // The method is looked up by name and invoked with a null receiver because it is static. The
    // scale is held for the whole process, so animations also stay off for tests that run later in
    // the same process.
    ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java).invoke(null, 0f)
}

/** The app shell through the real activity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class AppShellTest {
    /**
     * An empty rule starts no activity of its own. It finds the compositions of the activities
     * that each test launches through ActivityScenario or Robolectric.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Every ProfileStore call in these tests goes through this application, so what signedIn saves
     * is the same storage the launched activity reads.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Unlike EmailSignInActivityTest and OnboardingCardTest, there is no BackendStandIn.reset
        // here.
        BackendStandIn.ensureStarted()
        // System animations off: the orb then draws still, and Compose can settle while it connects.
        animationsOff()
    }

    /** A paid account whose profiles this installation already redeemed, as activation stores them. */
    private fun signedIn(): String {
        // The account is created as non-trial and then made paid, and `also` still returns the
        // invite code.
        val invite = BackendStandIn.createAccount(trial = false).also { BackendStandIn.makePaid(it) }
        // Passing ProfileStore.installationID(app) makes the redemption for the same installation
        // ID that ProfileStore reports for this app.
        val reply = BootstrapClient.redeemInvite(invite, installationID = ProfileStore.installationID(app))
        ProfileStore.save(app, reply.profiles, invite, reply.deviceId)
        // Profile 0 is active at launch, and
        // choosingALocationSelectsItAndARefreshReportsWhatArrived relies on this when it waits for
        // the index to change.
        ProfileStore.setActive(app, 0)
        return invite
    }

    /**
     * Holds both launch() scenarios and the TvActivity scenario, so close ends all of them.
     */
    private val launched = mutableListOf<ActivityScenario<*>>()

    private fun launch(): MainActivity {
        lateinit var activity: MainActivity
        // onActivity runs its block on the main thread before returning, so `activity` is set by
        // the time it is returned.
        ActivityScenario.launch(MainActivity::class.java).also { launched += it }.onActivity { activity = it }
        return activity
    }

    /** Ends each test's activities, so their polls and workers do not run into the next test. */
    @After
    fun close() = launched.forEach { it.close() }

    /** Waits for the app's background replies, letting the main looper's clock run meanwhile. */
    private fun waitUntil(step: Duration = Duration.ofMillis(200), condition: () -> Boolean) = rule.waitUntil(30_000) {
        // Each poll runs the main looper forward by `step`. With a 61-second step, one poll
        // already passes a task posted a minute ahead.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        condition()
    }

    @Test
    fun signedOutStartShowsTheOnboardingCard() {
        launch()
        // Nothing is stored in ProfileStore for this test, so the shell opens on the onboarding
        // card.
        rule.onNodeWithText("ПОПРОБОВАТЬ БЕСПЛАТНО").assertExists()
    }

    @Test
    fun storedProfileShowsTheFourTabsAndTheOrb() {
        signedIn()
        launch()
        // With a saved profile, every Tab label and the orb (found by its content description)
        // must be present.
        Tab.entries.forEach { rule.onNodeWithText(it.label).assertExists() }
        rule.onNodeWithContentDescription("Подключиться").assertExists()
    }

    @Test
    fun televisionShowsTheTvApp() {
        signedIn()
        // Adding the scenario to `launched` gets it closed in close().
        launched += ActivityScenario.launch(TvActivity::class.java)
        rule.onNodeWithText("На вашем телевизоре").assertExists()
    }

    @Test
    fun storageFailureShowsOnlyTheProblem() {
        // The key is put in the saved-instance Bundle given to setup(), so the activity starts as
        // if protected storage had failed to open. This activity is not in `launched`.
        val saved = Bundle().apply { putString("private_storage_problem", "Хранилище недоступно") }
        Robolectric.buildActivity(MainActivity::class.java).setup(saved)
        rule.onNodeWithText("Хранилище недоступно").assertExists()
        // Only the problem may show; the onboarding card must not appear beside it.
        rule.onNodeWithText("ПОПРОБОВАТЬ БЕСПЛАТНО").assertDoesNotExist()
    }

    @Test
    fun deviceLimitDialogDisconnectsADeviceAndRetries() {
        val invite = BackendStandIn.createAccount(trial = false).also { BackendStandIn.makePaid(it) }
        // With a limit of 1, the redemption below under a different installation ID takes the only
        // slot before this app activates.
        BackendStandIn.setDeviceLimit(invite, 1)
        val other = BootstrapClient.redeemInvite(invite, "Другой телефон", installationID = "f".repeat(32)).deviceId
        val activity = launch()
        // activate is called on the UI thread. The test then waits for the deviceLimit state that
        // makes the dialog appear.
        rule.runOnUiThread { activity.activate(invite) }
        waitUntil { activity.deviceLimit.value != null }
        rule.onNodeWithText("Отключить").performClick()
        // Pressing "Отключить" must revoke the other device and retry, which leaves a profile and
        // marks the other device "revoked".
        waitUntil { activity.hasProfile.value }
        assertEquals("revoked", BackendStandIn.devices(invite)[other])
    }

    @Test
    fun aNewLocationOnTheServerKeepsItsHintOnceItArrives() {
        signedIn()
        // The location is added after signedIn saved its profiles, so the launched activity has to
        // fetch it. The hint text joins the city and the country code.
        BackendStandIn.addLocation("se-sto", "SE", "Стокгольм")
        val activity = launch()
        waitUntil { activity.profiles.value.any { it.locationId == "se-sto" } }
        rule.onNodeWithText("Появилась новая локация: Стокгольм, SE").assertExists()
    }

    @Test
    fun grantedAdminAccessShowsItsCardOnTheAccountPage() {
        // The grant runs until seven days from now. The wait below is the whole check: it times
        // out unless the admin card appears.
        BackendStandIn.grantAdmin(signedIn(), Instant.now().plus(Duration.ofDays(7)))
        launch()
        rule.onNodeWithText("Мой аккаунт").performClick()
        waitUntil { rule.onAllNodesWithText("Доступ администратора").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun choosingALocationSelectsItAndARefreshReportsWhatArrived() {
        val invite = signedIn()
        val activity = launch()
        rule.onNodeWithText("Локации").performClick()
        // Clicks the first node labelled with the protocol of profile 1. The test then checks that
        // the new active index is also stored.
        rule.onAllNodesWithText(Locations.protocolLabel(activity.profiles.value[1].kind))[0].performClick()
        waitUntil { activity.activeIdx.value != 0 }
        assertEquals(activity.activeIdx.value, ProfileStore.activeIndex(app))
        rule.onNodeWithText("Обновить локации").performScrollTo().performClick()
        // Passes only once the server records an applied refresh that received at least one
        // profile.
        waitUntil { BackendStandIn.refreshOperations(invite).any { it.phase == "applied" && it.received > 0 } }
    }

    @Test
    fun aRefreshTheServerRequestsIsPickedUpByThePoll() {
        val invite = signedIn()
        // The refresh is requested at the server before launch. The device id exists because
        // signedIn saved one.
        val operation = BackendStandIn.requestLocationRefresh(invite, ProfileStore.deviceId(app)!!)
        launch()
        // The poll repeats every minute while the activity is started.
        waitUntil(Duration.ofSeconds(61)) { BackendStandIn.refreshPhase(operation) == "applied" }
    }

    @Test
    fun diagnosticsRunAndCopy() {
        signedIn()
        val activity = launch()
        rule.onNodeWithText("Настройки").performClick()
        // The button lies below the fold, so the single scrollable container is scrolled to it
        // before the click.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Проверить"))
        rule.onNodeWithText("Проверить").performClick()
        waitUntil { activity.checks.value.isNotEmpty() }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Скопировать"))
        rule.onNodeWithText("Скопировать").performClick()
        // The clipboard must hold exactly the text Diagnostics.asText makes from the same checks.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(Diagnostics.asText(activity.checks.value), clip.toString())
    }

    @Test
    fun anExcludedAppLeavesTheTunnel() {
        // The package is installed in the shadow package manager before launch, so the Settings
        // tab can list it by its package name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            requestedPermissions = arrayOf(android.Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; name = "Браузер" }
        })
        signedIn()
        launch()
        rule.onNodeWithText("Настройки").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("org.example.browser"))
        rule.onNodeWithText("org.example.browser").performClick()
        // One click must mark the app as excluded, and the package name then appears in the
        // rendered active config.
        assertTrue("org.example.browser" in ProfileStore.buildActiveConfig(app))
    }

    @Test
    fun renamingADeviceShowsTheNewName() {
        val invite = signedIn()
        launch()
        rule.onNodeWithText("Мой аккаунт").performClick()
        waitUntil { rule.onAllNodesWithText("Переименовать").fetchSemanticsNodes().isNotEmpty() }
        // Without a grant the page shows no admin card.
        rule.onNodeWithText("Доступ администратора").assertDoesNotExist()
        rule.onNodeWithText("Переименовать").performClick()
        // Replaces the device name in the only editable field of the rename dialog.
        rule.onNode(hasSetTextAction()).performTextReplacement("Кухня")
        rule.onNodeWithText("Сохранить").performClick()
        waitUntil { rule.onAllNodesWithText("Это устройство · Кухня").fetchSemanticsNodes().isNotEmpty() }
        // The new name must show on screen and also come back from the server's device list.
        assertEquals("Кухня", BootstrapClient.listOwnDevices(invite).first { it.deviceId == ProfileStore.deviceId(app) }.name)
    }

    @Test
    fun logoutReturnsToOnboardingAndRevokesTheDevice() {
        val invite = signedIn()
        // The device id is read before logging out, so the check below does not depend on what
        // ProfileStore keeps afterwards.
        val device = ProfileStore.deviceId(app)
        launch()
        rule.onNodeWithText("Мой аккаунт").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Выйти из аккаунта"))
        rule.onNodeWithText("Выйти из аккаунта").performClick()
        // The second click confirms in the dialog. The onboarding card must show at once, while
        // the revocation is only awaited afterwards.
        rule.onNodeWithText("Выйти").performClick()
        rule.onNodeWithText("ПОПРОБОВАТЬ БЕСПЛАТНО").assertExists()
        waitUntil { BackendStandIn.devices(invite)[device] == "revoked" }
    }

    @Test
    fun aDeviceRevokedAtTheServiceSignsOutAtTheNextAccessCheck() {
        val invite = signedIn()
        // The revocation happens at the server before launch. The app only learns of it when it
        // checks access, and then drops the profile.
        BootstrapClient.revokeOwnDevice(invite, ProfileStore.deviceId(app)!!)
        val activity = launch()
        waitUntil { !activity.hasProfile.value }
        rule.onNodeWithText("Доступ к этому устройству отозван. Войдите заново.").assertExists()
    }

    @Test
    fun anEmailLinkedFromTheAccountScreenShowsAsBound() {
        signedIn()
        launch()
        rule.onNodeWithText("Мой аккаунт").performClick()
        waitUntil { rule.onAllNodesWithText("Привязать почту").fetchSemanticsNodes().isNotEmpty() }
        // The first match is taken because the label can appear on more than one node.
        rule.onAllNodesWithText("Привязать почту")[0].performClick()
        rule.onNodeWithText("Почта").performTextInput("me@example.org")
        // Clicks the only toggleable node on the form, before the code can be requested.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("ПРИВЯЗАТЬ ПОЧТУ").performClick()
        waitUntil { rule.onAllNodesWithText("Код из письма").fetchSemanticsNodes().isNotEmpty() }
        // The real code is taken from BackendStandIn for that address.
        rule.onNodeWithText("Код из письма").performTextInput(BackendStandIn.loginCode("me@example.org")!!)
        rule.onNodeWithText("ВОЙТИ").performClick()
        waitUntil { rule.onAllNodesWithText("me@example.org").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Привязать почту").assertDoesNotExist()
    }
}
