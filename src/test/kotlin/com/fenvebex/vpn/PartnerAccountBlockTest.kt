package com.fenvebex.vpn

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.fenvebex.vpn.standin.BackendStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The partner block as the account screen hosts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PartnerAccountBlockTest {
    /**
     * Plain compose rule: content is set per test through setContent, either the bare block or, in
     * one test, the whole AccountScreen.
     */
    @get:Rule val rule = createComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    private val client = PartnerClient()
    private lateinit var invite: String
    /**
     * Compose state, so setting it to false and back removes the block from the running
     * composition and creates it again, as the recreation test needs.
     */
    private var shown by mutableStateOf(true)
    /**
     * Counts calls of the block's trailing callback; the credit test expects exactly one call
     * after a confirmed credit.
     */
    private var credits = 0

    @Before
    fun start() {
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
        invite = BackendStandIn.createAccount()
    }

    private fun show(vararg open: String) {
        rule.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The invite comes from start() unless a test replaces it before calling show.
                if (shown) PartnerAccountBlock(invite, "dev1") { credits++ }
            }
        }
        // Clicks the given labels in order, for example opening «Пригласить друзей» and then a
        // purchase item, each only after it has appeared.
        open.forEach { click(it) }
    }

    /**
     * Polls until at least one node carries the text, by exact match unless substring is set;
     * waitUntil fails the test after 20_000 ms.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks a control of the block, or of its confirmation dialog (a window of its own, not scrolled). */
    private fun click(text: String) {
        waitFor(text)
        // Scrolling first makes controls below the visible part of the column clickable; it runs
        // only for labels other than the dialog's confirm button.
        rule.onNodeWithText(text).apply { if (text != "Подтвердить") performScrollTo() }.performClick()
    }

    private fun acceptTerms() {
        // Reads the terms version currently offered, so the acceptance matches it; the !! fails
        // the test if the summary carries no terms.
        val version = client.summary(invite).terms!!.version
        // Accepts the terms through the same operation path the UI uses, without showing the
        // block.
        client.perform(invite, PartnerPendingOperation.create("terms", "/terms/accept", JSONObject().put("terms_version", version), ""))
    }

    /** A month's credit sent while the first host answers 503: the outcome is unknown, so it stays pending. */
    private fun pendingCredit(): PartnerPendingOperation {
        acceptTerms()
        // 50_000 covers the 29_900 month price, so the only reason the credit stays unconfirmed is
        // the unreachable host.
        BackendStandIn.creditPartner(invite, 50_000)
        BackendStandIn.setHostDown("edge.vpn-main.example", true)
        show("Пригласить друзей", "Месяц Aegis · ${partnerMoney(29_900)}", "Подтвердить")
        waitFor("Повторить тот же запрос")
        // The pending operation has to be stored by now; the !! fails the test if the block kept
        // nothing.
        return PartnerOperations.read(context, invite)!!
    }

    @Test
    fun partnerSeesSummaryAndBalances() {
        // A balance of 150_000 must appear formatted by partnerMoney before the other summary
        // lines are checked.
        BackendStandIn.creditPartner(invite, 150_000)
        show("Пригласить друзей")
        waitFor(partnerMoney(150_000))
        rule.onNodeWithText("Доступно").assertExists()
        // Without accepted terms the block shows this note in place of the personal link.
        rule.onNodeWithText("Личная ссылка появится после принятия условий приглашений.").assertExists()
        rule.onNodeWithText("Всего в аккаунте: 1 оплаченных заказов · 1 клиентов").assertExists()
    }

    @Test
    fun acceptingTheTermsShowsTheReferralLink() {
        show("Пригласить друзей")
        waitFor("Принять условия")
        // The accept button stays disabled until the consent checkbox is ticked in the next step.
        rule.onNodeWithText("Принять условия").assertIsNotEnabled()
        click("Принимаю показанные условия программы")
        click("Принять условия")
        click("Скопировать")
        // The copied text is read back from the system clipboard and compared with the referral
        // URL the backend reports.
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(client.summary(invite).referral!!.url, clip.getItemAt(0).text.toString())
        rule.onNodeWithText("Условия приняты").assertExists()
    }

    @Test
    fun creditIsConfirmedMovesTheBalanceAndExtendsTheSubscription() {
        acceptTerms()
        BackendStandIn.creditPartner(invite, 50_000)
        show("Пригласить друзей", "Месяц Aegis · ${partnerMoney(29_900)}")
        // Choosing the month item opens a confirmation dialog first; nothing is spent until
        // «Подтвердить».
        rule.onNodeWithText("Продлить подписку Aegis?").assertExists()
        click("Подтвердить")
        waitFor("Подписка Aegis продлена за счёт вашего баланса.")
        // Balance after the credit: 50_000 − 29_900 = 20_100.
        waitFor(partnerMoney(20_100))
        assertEquals(1, credits)
        val subscription = BootstrapClient.fetchSubscription(invite)
        assertEquals("month", subscription.plan)
        // At least 30 days are expected, since the fresh account may already carry trial days.
        assertTrue(subscription.daysLeft >= 30)
    }

    @Test
    fun aConfirmedCreditShowsTheNewTermOnTheAccountPageAtOnce() {
        // A paid account with exactly 5 days and no trial, so a month credit should show 5 + 30 =
        // 35 days.
        invite = BackendStandIn.createAccount(trial = false).also { BackendStandIn.makePaid(it, days = 5) }
        acceptTerms()
        BackendStandIn.creditPartner(invite, 50_000)
        // The whole account screen starts with an unknown subscription and must load the 5-day
        // term itself.
        rule.setContent { AccountScreen(invite, emptyList(), BootstrapClient.UNKNOWN_SUBSCRIPTION, {}, {}) }
        waitFor("Подписка: осталось 5 дн.")
        listOf("Пригласить друзей", "Месяц Aegis · ${partnerMoney(29_900)}", "Подтвердить").forEach(::click)
        waitFor("Подписка Aegis продлена за счёт вашего баланса.")
        // Time on the compose test clock at the moment the credit was confirmed.
        val confirmed = rule.mainClock.currentTime
        waitFor("Подписка: осталось 35 дн.")
        // Well before the page's next 30 s poll.
        assertTrue(rule.mainClock.currentTime - confirmed < 10_000)
    }

    @Test
    fun payoutBelowTheMinimumIsRefusedAndOneAboveItIsListed() {
        acceptTerms()
        BackendStandIn.creditPartner(invite, 1_500_000)
        show("Пригласить друзей")
        // The substring match finds the minimum note inside a longer hint.
        waitFor("Минимум ${partnerMoney(100_000)}.", substring = true)
        // The first text field takes the amount and the second the TRC20 address.
        val fields = rule.onAllNodes(hasSetTextAction())
        // "999" gives a payout below the 100_000 minimum, so the submit button must stay disabled.
        fields[0].performScrollTo().performTextInput("999")
        fields[1].performScrollTo().performTextInput("TXa1b2c3d4e5f6g7h8i9j0")
        rule.onNodeWithText("Отправить заявку").assertIsNotEnabled()
        // performTextInput appends, so the amount becomes "9990", which the listing shows as
        // partnerMoney(999_000), above the minimum and within the 1_500_000 balance.
        fields[0].performScrollTo().performTextInput("0")
        rule.onNodeWithText("Отправить заявку").assertIsEnabled()
        click("Отправить заявку")
        click("Подтвердить")
        waitFor("Заявка на выплату принята. Статус появится после обработки.")
        waitFor("${partnerMoney(999_000)} · TRC20")
    }

    @Test
    fun resentOperationKeepsItsKeyAndIsAppliedOnce() {
        // pendingCredit leaves the first host down and the operation stored with its key.
        val operation = pendingCredit()
        BackendStandIn.setHostDown("edge.vpn-main.example", false)
        click("Повторить тот же запрос")
        waitFor("Подписка Aegis продлена за счёт вашего баланса.")
        // The resend used the stored key, so the backend knows the operation by that same key.
        assertEquals("confirmed", client.operation(invite, operation.key).status)
        // The first request arriving late, with the same key, changes nothing.
        client.perform(invite, operation)
        // Only one month price is credited even though the operation was sent three times in all.
        assertEquals(29_900L, client.summary(invite).balances!!.credited)
    }

    @Test
    fun pendingOperationSurvivesRecreatingTheScreenAndCanBeChecked() {
        val operation = pendingCredit()
        // With the mirror host also down, the reload after recreation cannot reach the service at
        // all.
        BackendStandIn.setHostDown("app.vpn-mirror.example", true)
        shown = false
        // Lets the composition drop the block before it is added back, so the block really starts
        // anew.
        rule.waitForIdle()
        shown = true
        // The timeout message shows that the recreated block tried to reload and failed.
        waitFor("Сервис не ответил вовремя. Проверьте интернет и обновите данные.")
        // The pending operation's description is still shown, read back from storage, not from
        // memory.
        rule.onNodeWithText(operation.description).assertExists()
        BackendStandIn.setHostDown("edge.vpn-main.example", false)
        BackendStandIn.setHostDown("app.vpn-mirror.example", false)
        click("Проверить результат")
        // Checking the result does not confirm the operation; the block offers checking again or
        // resending.
        waitFor("Сервис пока не подтвердил операцию. Можно проверить результат или повторить тот же запрос.")
        // The stored operation is left exactly as it was, key included, so a later resend stays
        // idempotent.
        assertEquals(operation, PartnerOperations.read(context, invite))
    }
}
