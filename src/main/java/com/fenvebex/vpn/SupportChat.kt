/*
 * Renders a support chat for one invite: it loads the saved conversation on a background thread,
 * lets the user send a question whose answer is appended when it returns, and can delete the
 * conversation. Shared Compose state (the message list, draft, busy, loaded and clearing flags)
 * gates the input controls, so sending stays off until history has loaded, while a request or
 * deletion runs, or while handoff is anything but false. The list starts with a fixed greeting
 * bubble, then the messages, then a pending bubble while busy, and a scroll effect follows the
 * newest of these.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val GREETING = "Здравствуйте! Чем помочь?"

/**
 * Suggested questions, shown only while the loaded conversation is empty; tapping one fills the
 * draft rather than sending it.
 */
internal val QUICK = listOf("Не подключается", "Как войти по почте?", "Как продлить подписку?", "Помощь с устройствами")

// handoff: false = no operator ticket, true = operator ticket open, null = ticket status unknown
@Composable
internal fun SupportChat(invite: String, modifier: Modifier = Modifier, handoff: Boolean? = false) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // The list and its loaded flag are keyed on invite, so a new invite starts from an empty list,
    // with sending off, before its history arrives. The draft is not keyed and survives the switch.
    val messages = remember(invite) { mutableStateListOf<SupportClient.Message>() }
    var draft by remember { mutableStateOf("") }
    // Busy is true from adding the user's question until the answer request finishes either way;
    // it blocks further sends and deletion and adds the pending bubble.
    var busy by remember { mutableStateOf(false) }
    var loaded by remember(invite) { mutableStateOf(false) }
    // While a deletion request runs, this disables the input, the hints, the send button and the
    // delete button.
    var clearing by remember { mutableStateOf(false) }
    var deleteFailed by remember { mutableStateOf(false) }
    // Holds one status line from the latest history load or send; a successful answer clears it.
    var message by remember(invite) { mutableStateOf<String?>(null) }
    val scroller = rememberLazyListState()
    val reduceMotion = reducedMotion()

    LaunchedEffect(invite) {
        // loadHistory runs on the IO dispatcher and returns a Result; on success the list is
        // replaced wholesale, while on failure it is left as it was and a notice is shown.
        val history = withContext(Dispatchers.IO) { loadHistory(context, invite) }
        history.onSuccess {
            messages.clear()
            messages.addAll(it)
        }
        if (history.isFailure) message = "История пока недоступна. Попробуйте позже."
        // Set whether or not history arrived, so a failed load still enables the input and send
        // button.
        loaded = true
    }
    // Item indices are greeting at 0, messages at 1 through size, then the pending bubble, so
    // adding one while busy targets the last bubble: with 3 messages and busy, index 4 is the
    // pending bubble; with 3 and idle, index 3 is the last message. Re-runs whenever the count,
    // busy or loaded changes.
    LaunchedEffect(messages.size, busy, loaded) {
        // With reduced motion the list jumps instead of animating.
        if (reduceMotion) scroller.scrollToItem(messages.size + if (busy) 1 else 0)
        else scroller.animateScrollToItem(messages.size + if (busy) 1 else 0)
    }

    fun send(text: String) {
        val question = text.trim()
        // Text that is blank after trimming is ignored, and handoff must be exactly false, so both
        // an open ticket (true) and an unknown status (null) block sending.
        if (question.isEmpty() || busy || clearing || !loaded || handoff != false) return
        // The draft is cleared and the question shown before the request starts, so it appears at
        // once; busy then blocks a second send until this one finishes.
        draft = ""
        messages += SupportClient.Message("user", question)
        busy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { answer(context, question, invite) }
            result.onSuccess {
                messages += SupportClient.Message("assistant", it)
                message = null
            }.onFailure {
                // Only a SupportException whose message is exactly human_active counts as an
                // operator takeover; any other failure keeps the question in the list and warns
                // that the reply was not confirmed.
                message = if ((it as? SupportClient.SupportException)?.message == "human_active") {
                    // An operator has taken over: take back the unanswered question and restore it to the input
                    if (messages.isNotEmpty()) messages.removeAt(messages.lastIndex)
                    draft = question
                    "Открыто обращение к сотруднику. Продолжайте переписку во вкладке «Человек»."
                } else {
                    "Ответ не подтверждён. Проверьте историю перед повторной отправкой."
                }
            }
            // Reset after both outcomes, which re-enables sending and deletion.
            busy = false
        }
    }

    Column(modifier.fillMaxWidth()) {
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            scroller,
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Bubble(GREETING, false) }
            items(messages) { Bubble(it.content, it.role == "user") }
            if (busy) { item { Bubble("Проверяем вашу подписку…", false) } }
            // Hints appear only after history loads with no messages and no pending request, so
            // they vanish once the first question is added.
            if (loaded && messages.isEmpty() && !busy) {
                item {
                    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        QUICK.forEach { hint ->
                            TextButton(
                                onClick = { draft = hint },
                                modifier = Modifier.heightIn(min = 48.dp).fillMaxWidth(0.94f),
                                enabled = handoff == false && !clearing,
                            ) { Text(hint, color = appMuted) }
                        }
                    }
                }
            }
        }
        if (message != null) Text(message.orEmpty(), color = appMuted, style = MaterialTheme.typography.bodySmall)
        // Shown for both true and null: true points to the operator tab, null asks the user to
        // refresh the ticket list there.
        if (handoff != false) Text(
            if (handoff == true) "Открыто обращение к сотруднику. Продолжайте переписку во вкладке «Человек»."
            else "Не удалось проверить обращения. Откройте вкладку «Человек» и обновите список.",
            color = appMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            OutlinedTextField(
                draft,
                { draft = it },
                Modifier.weight(1f),
                enabled = loaded && !clearing,
                placeholder = { Text("Напишите сообщение…") },
                shape = RoundedCornerShape(16.dp),
                maxLines = 4,
            )
            // Enabled only when send would accept the draft; isNotBlank here and trimming in send
            // both reject whitespace-only text.
            Button(
                { send(draft) },
                Modifier.heightIn(min = 56.dp),
                enabled = loaded && !busy && !clearing && handoff == false && draft.isNotBlank(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(appRaised, appText, appRaised.copy(alpha = 0.6f), appMuted.copy(alpha = 0.5f)),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) { Text("Отправить") }
        }
        Spacer(Modifier.height(12.dp))
        // runCatching swallows the failure when the privacy page cannot be opened, so the tap then
        // does nothing.
        TextButton({ runCatching { uriHandler.openUri("https://service.example/privacy#document-section-6") } }) { Text("Политика обработки данных", color = appText) }
        // The delete button appears only when there is something to delete.
        if (messages.isNotEmpty()) {
            TextButton({
                clearing = true
                deleteFailed = false
                scope.launch {
                    // Any exception from SupportClient.clear becomes a failure; the local list is
                    // emptied only after clear succeeds, and on failure the messages stay and an
                    // error line is shown.
                    val cleared = withContext(Dispatchers.IO) { runCatching { SupportClient.clear(context, invite) } }
                    cleared.onSuccess {
                        messages.clear()
                    }.onFailure { deleteFailed = true }
                    // Reset after either outcome so the controls come back.
                    clearing = false
                }
            }, Modifier.heightIn(min = 48.dp), enabled = !clearing && !busy) {
                Text(if (clearing) "Удаляем…" else "Удалить переписку", color = appMuted)
            }
        }
        if (deleteFailed) Text("Не удалось удалить переписку. Попробуйте ещё раз.", color = appError, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun Bubble(text: String, user: Boolean) = Row(Modifier.fillMaxWidth(), if (user) Arrangement.End else Arrangement.Start, Alignment.Top) {
    Column(
        Modifier
            .fillMaxWidth(0.94f)
            .clip(RoundedCornerShape(20.dp)).background(if (user) appRaised else appPanel)
            .border(1.dp, appBorder.copy(alpha = 0.65f), RoundedCornerShape(20.dp)).padding(16.dp),
    ) { Text(text, color = appTextSoft, style = MaterialTheme.typography.bodyMedium) }
}
