package com.fenvebex.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvebex.vpn.standin.BackendStandIn
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** SupportChat (assistant) and HumanSupportChat (operator tickets) against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportChatsTest {
    /**
     * An activity rule, so tests can use compose.activity as a Context and reach its Robolectric
     * shadows for the content resolver and activity results.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var invite: String

    /** Whether the human chat reports an open ticket (null until it knows). */
    private var active: Boolean? = null

    @Before
    fun start() {
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
        invite = BackendStandIn.createAccount()
    }

    /**
     * Returns whether any node matches without failing, so it can serve as a polling condition.
     */
    private fun has(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches text as a substring, so a label inside a longer message also counts.
     */
    private fun has(text: String) = has(hasText(text, substring = true))

    /**
     * Waits up to 20 s by default; waitUntil fails the test once the timeout passes.
     */
    private fun waitFor(timeout: Long = 20_000, done: () -> Boolean) = compose.waitUntil(timeout, done)

    private fun ask(question: String) {
        // Assumes a single text field; onNode fails if several nodes take text input.
        compose.onNode(hasSetTextAction()).performTextInput(question)
        compose.onNodeWithText("Отправить").performClick()
    }

    @Test
    fun assistantAnswersKeepsHistoryAndClears() {
        // Local compose state, used to remove the chat and compose it again.
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) SupportChat(invite, Modifier.fillMaxSize()) }
        // Waits for this label, which the chat also shows after its history is cleared, before
        // typing.
        waitFor { has("Не подключается") }
        ask("Как продлить подписку?")
        // The stand-in records the exchange before it answers.
        waitFor { SupportClient.history(compose.activity, invite).size == 2 }
        val history = SupportClient.history(compose.activity, invite)
        assertEquals(listOf("user", "assistant"), history.map { it.role })
        // The answer text is taken from the stored history and must then appear on screen.
        waitFor { has(history[1].content) }

        // Drops the chat and brings it back, so the question and answer on screen must come from
        // reloaded history.
        shown = false
        compose.waitForIdle()
        shown = true
        waitFor { has(history[1].content) }
        compose.onNodeWithText("Как продлить подписку?").assertExists()

        // Clearing must bring back the empty-chat label and leave no stored history.
        compose.onNodeWithText("Удалить переписку").performClick()
        waitFor { has("Не подключается") }
        assertTrue(SupportClient.history(compose.activity, invite).isEmpty())
    }

    @Test
    fun openTicketHandsTheQuestionBackForTheHumanTab() {
        // Opens a ticket for the account through the client before the chat is shown, with a fresh
        // random UUID string as the third argument.
        HumanSupportClient.create(invite, "Не открывается сайт", UUID.randomUUID().toString())
        compose.setContent { SupportChat(invite, Modifier.fillMaxSize()) }
        waitFor { has("Не подключается") }
        ask("Помощь с устройствами")
        waitFor { has("Продолжайте переписку во вкладке «Человек»") }
        // The question goes back into the input and nothing is recorded.
        compose.onNode(hasSetTextAction()).assert(hasText("Помощь с устройствами"))
        assertTrue(SupportClient.history(compose.activity, invite).isEmpty())
    }

    /** Shows HumanSupportChat, waits for its first load and ticks the consent box. */
    private fun openHumanChat() {
        // The callback stores what the chat reports about an open ticket into `active`.
        compose.setContent { HumanSupportChat(invite, { active = it }, Modifier.fillMaxSize()) }
        // false means the first load finished and found no open ticket.
        waitFor { active == false }
        // The consent toggle must be ticked before sending is possible.
        compose.onNode(isToggleable()).performClick()
    }

    private fun send(text: String) {
        // An empty text skips typing, so a message can consist of a photo alone.
        if (text.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Отправить человеку").performClick()
        // Sent once the chat reports an open ticket and the «Отправляем…» label is gone.
        waitFor { active == true && !has("Отправляем…") }
    }

    @Test
    fun ticketGetsTheOperatorsReplyAndAnAnswer() {
        openHumanChat()
        send("Не работает VPN")
        val id = BackendStandIn.tickets(invite).single()
        BackendStandIn.operatorReply(id, "Перезапустите приложение")
        // The reply appears only after a manual refresh.
        compose.onNodeWithText("Обновить").performClick()
        waitFor { has("Перезапустите приложение") }
        send("Помогло, спасибо")
        // The ticket's messages keep their order: the user's, the operator's reply, the user's
        // answer.
        assertEquals(
            listOf("user", "operator", "user"),
            HumanSupportClient.detail(invite, id).messages.map { it.author },
        )
        // Messages without a photo get no photo button.
        assertTrue(!has("Фото в сообщении"))
    }

    @Test
    fun pickedPhotoIsSentDownscaled() {
        // A 5000 × 1000 image: downscaling to 2048 px on the long side gives 1000 × 2048 / 5000 =
        // 409.6, so 410 px high.
        val wide = Bitmap.createBitmap(5000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val jpeg = ByteArrayOutputStream().also { wide.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val uri = Uri.parse("content://com.fenvebex.test/wide.jpg")
        // The content resolver shadow serves the JPEG bytes for this URI, as a picked file would
        // be read.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg))
        openHumanChat()
        compose.onNodeWithText("Фото").performClick()
        val shadow = shadowOf(compose.activity)
        // Answers the picker the chat started with RESULT_OK and the registered URI.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // «Убрать фото» shows that the photo is attached and waiting to be sent.
        waitFor { has("Убрать фото") }
        send("")
        // Opening the photo from the sent message must show it in full.
        compose.onNodeWithText("Фото в сообщении").performClick()
        waitFor { has(hasContentDescription("Фото из обращения")) }
        val ticket = HumanSupportClient.detail(invite, BackendStandIn.tickets(invite).single())
        // Fetches the stored photo of the single message to check the size actually sent.
        val sent = HumanSupportClient.photo(invite, ticket.summary.id, ticket.messages.single().id)
        assertEquals(2048 to 410, sent.width to sent.height)
    }

    @Test
    fun emptyMessageIsRefused() {
        openHumanChat()
        // Only whitespace is typed, which counts as empty.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Отправить человеку").assertIsNotEnabled()
        // No ticket is created when the button stays disabled.
        assertTrue(BackendStandIn.tickets(invite).isEmpty())
    }
}
