/*
 * Shows a human support chat: the account's tickets, the messages of one ticket, and a form that
 * sends text with an optional photo to a new or open ticket. HumanSupportChat resets all state
 * when invite changes. HumanSupportConversation loads through HumanSupportClient on the IO
 * dispatcher, refreshes every 15 seconds and sends through sendTicket. The sending flag is one
 * shared busy lock for sending, photo picking, photo viewing and ticket switching, and refresh
 * skips while it is set. Sending, starting a new ticket, switching tickets and picking a photo
 * bump the generation counter, so a refresh already in flight drops its result.
 */
package com.fenvebex.vpn

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * onActiveChange gets true when any ticket is open and false when none is or invite is blank. It
 * gets null when a first or manual refresh fails.
 */
@Composable
fun HumanSupportChat(
    invite: String,
    onActiveChange: (Boolean?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A new account gets a fresh conversation state
    key(invite) {
        HumanSupportConversation(
            invite = invite,
            onActiveChange = onActiveChange,
            modifier = modifier,
        )
    }
}

/** The text shown for a failed support call; OpenTicket and PickPhoto show the same texts. */
internal fun explain(error: Throwable): String {
    // An error that is not a HumanSupportClient.Failure gives a null kind and falls to the generic
    // text, as does an unknown kind.
    val failure = error as? HumanSupportClient.Failure
    return when (failure?.kind) {
        "conflict" -> "Обращение закрыто, достигнут лимит сообщений или запрос конфликтует с предыдущим. Обновите список или создайте новое обращение."
        "uncertain" -> "Ответ сервера не получен. Проверьте историю или повторите эту же отправку."
        "rate" -> "Слишком много запросов. Попробуйте немного позже."
        "photo" -> "Не удалось открыть фотографию. Выберите JPEG или PNG размером до 24 МБ и 64 Мп."
        "login" -> "Войдите в аккаунт снова, чтобы написать в поддержку."
        "forbidden" -> "Это обращение недоступно для текущего аккаунта."
        else -> "Не удалось связаться с поддержкой. Попробуйте позже."
    }
}

@Composable
private fun HumanSupportConversation(
    invite: String,
    onActiveChange: (Boolean?) -> Unit,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val resolver = context.contentResolver
    // Ticket summaries in server order, except that a successful send moves the sent ticket to the
    // front.
    var tickets by remember(invite) { mutableStateOf<List<HumanSupportClient.Summary>>(emptyList()) }
    // The full ticket on screen; null means the new-ticket form is shown.
    var selected by remember(invite) { mutableStateOf<HumanSupportClient.Ticket?>(null) }
    // The operation being sent, or kept for a retry after an uncertain failure. While it is set,
    // the text field, checkbox and photo button are disabled, so a retry sends the same content.
    var pending by remember(invite) { mutableStateOf<PendingHuman?>(null) }
    var draft by remember(invite) { mutableStateOf("") }
    // New-ticket mode: refresh then selects no ticket, so the form stays open.
    var creating by remember(invite) { mutableStateOf(false) }
    // Not keyed by invite, but the key block in HumanSupportChat still resets it for a new invite.
    var attachment by remember { mutableStateOf<ByteArray?>(null) }
    // Keyed by attachment, so replacing or clearing the bytes drops the old thumbnail before the
    // effect below decodes the new ones.
    var attachmentPreview by remember(attachment) { mutableStateOf<Bitmap?>(null) }
    var consent by remember(invite) { mutableStateOf(false) }
    // Starts true, so the spinner shows and sending stays disabled until the first refresh ends.
    var loading by remember(invite) { mutableStateOf(true) }
    // Set only by the photo button just before launching the picker; the result callback ignores
    // results while it is false.
    var picking by remember { mutableStateOf(false) }
    var sending by remember(invite) { mutableStateOf(false) }
    // Snapshot by refresh before its network call and compared afterwards.
    var generation by remember(invite) { mutableIntStateOf(0) }
    var status by remember(invite) { mutableStateOf<String?>(null) }
    var preview by remember { mutableStateOf<Bitmap?>(null) }

    // Decodes off the main thread; BitmapFactory returns null for bytes it cannot decode, and then
    // no thumbnail is shown.
    LaunchedEffect(attachment) {
        val bytes = attachment ?: return@LaunchedEffect
        attachmentPreview = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (!picking) return@rememberLauncherForActivityResult
        picking = false
        // A null uri means the picker was dismissed; this releases the busy flag set by the photo
        // button.
        if (uri == null) {
            sending = false
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // Exceptions from prepare become a failure whose text comes from explain, for
                // example the photo-size message for kind "photo".
                runCatching { HumanSupportPhoto.prepare(resolver, uri) }
            }
            result.onSuccess { attachment = it }.onFailure { status = explain(it) }
            sending = false
        }
    }

    // Loads one message photo into the dialog. It holds the busy flag so only one download runs at
    // a time.
    fun viewPhoto(id: String, messageId: String) {
        if (sending) return
        sending = true
        scope.launch {
            val image = withContext(Dispatchers.IO) {
                runCatching { HumanSupportClient.photo(invite, id, messageId) }
            }
            image.onSuccess { preview = it }.onFailure { status = explain(it) }
            sending = false
        }
    }

    // Reloads the ticket list and the shown ticket; results of an outdated generation are dropped
    suspend fun refresh(first: Boolean) {
        // Skipping during a send or photo pick keeps a poll from replacing selected or tickets in
        // mid-operation. Loading is still cleared so the spinner cannot hang.
        if (invite.isBlank() || sending) {
            loading = false
            return
        }
        // All three values are read before suspending, so the result is judged against the state
        // at the start of the call.
        val currentId = selected?.summary?.id
        val newMode = creating
        val token = generation
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val list = HumanSupportClient.list(invite)
                // Example: list [A closed, B open] with nothing shown selects B. If A is shown, A
                // stays. An empty list gives null, so the form appears.
                val summary = if (newMode) {
                    null
                } else {
                    list.firstOrNull { it.id == currentId }
                        ?: list.firstOrNull { it.status == "open" }
                        ?: list.firstOrNull()
                }
                Pair(list, summary?.let { HumanSupportClient.detail(invite, it.id) })
            }
        }
        // Example: the user taps new ticket while a list call runs, so generation goes from 3 to
        // 4. The result for token 3 is dropped and does not reselect a ticket.
        if (token != generation) {
            loading = false
            return
        }
        result.onSuccess { (list, ticket) ->
            tickets = list
            selected = ticket
            onActiveChange(list.any { it.status == "open" })
            // Clears an error only after a user-started or initial load; a poll leaves the message
            // in place.
            if (first) status = null
        }.onFailure {
            // Failed polls are silent and keep the data already shown.
            if (first) {
                status = explain(it)
                onActiveChange(null)
            }
        }
        loading = false
    }

    fun send() {
        if (invite.isBlank() || sending || loading) return
        // A retry takes the kept text and ignores the draft.
        val text = pending?.text ?: draft.trim()
        if (text.isEmpty() && attachment == null && pending?.photo == null) return
        // The limit counts code points: 2000 emoji, at two chars each, still pass.
        if (text.codePointCount(0, text.length) > 2000) return
        // A new operation gets a fresh UUID. A retry reuses the pending one, so the same id and
        // target ticket go out again.
        val operation = pending ?: PendingHuman(
            text, attachment, UUID.randomUUID().toString(), selected?.summary?.id,
        )
        // A null ticket id starts a new ticket, which needs the consent checkbox.
        if (operation.ticketId == null && !consent) return
        // Invalidates any refresh in flight, so it cannot overwrite the ticket this send returns.
        generation += 1
        pending = operation
        sending = true
        status = null
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // sendTicket returns a Result, so errors reach onFailure here rather than being
                // thrown.
                sendTicket(operation, invite)
            }
            result.onSuccess { ticket ->
                selected = ticket
                creating = false
                pending = null
                attachment = null
                draft = ""
                consent = false
                // Example: tickets [A, B] and a reply to B give [B, A]. A new ticket C gives [C,
                // A, B].
                tickets = listOf(ticket.summary) + tickets.filter { it.id != ticket.summary.id }
                onActiveChange(tickets.any { it.status == "open" })
            }.onFailure { error ->
                val failure = error as? HumanSupportClient.Failure
                status = explain(error)
                // An uncertain outcome keeps the same operation so it can be retried unchanged
                if (failure?.kind != "uncertain") pending = null
            }
            sending = false
        }
    }

    // Restarted for each invite; the loop ends when the effect is cancelled because invite changes
    // or the composable leaves.
    LaunchedEffect(invite) {
        if (invite.isBlank()) {
            loading = false
            onActiveChange(false)
            return@LaunchedEffect
        }
        refresh(first = true)
        while (true) {
            // Polls that fall during a send or photo pick are skipped by the guard in refresh.
            delay(15_000L)
            refresh(first = false)
        }
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (invite.isBlank()) {
            Text(
                "Войдите в аккаунт, чтобы написать человеку и видеть ответы.",
                color = appMuted,
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = {
                    scope.launch { refresh(first = true) }
                }, enabled = !sending) { Text("Обновить") }
                // Clears the shown ticket and the unsent form, and bumps generation so an earlier
                // refresh cannot reselect a ticket.
                TextButton(onClick = {
                    generation += 1; selected = null; creating = true; pending = null; attachment = null
                    draft = ""; consent = false
                }, enabled = !sending && !loading) { Text("Новое обращение") }
            }
            if (tickets.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(tickets, key = { it.id }) { ticket ->
                        TextButton(
                            onClick = {
                                generation += 1
                                creating = false
                                pending = null
                                draft = ""
                                consent = false
                                attachment = null
                                sending = true
                                scope.launch {
                                    val result = withContext(Dispatchers.IO) {
                                        runCatching { HumanSupportClient.detail(invite, ticket.id) }
                                    }
                                    result.onSuccess { selected = it }.onFailure { status = explain(it) }
                                    sending = false
                                }
                            },
                            enabled = !sending,
                        ) {
                            Text(if (selected?.summary?.id == ticket.id) "Активный" else "Открыть")
                        }
                    }
                }
            }
            // weight gives the message list the height left over by the rows around it.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (loading) {
                    item { CircularProgressIndicator() }
                }
                items(selected?.messages.orEmpty(), key = { it.id }) { message ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(message.text)
                        if (message.photo) {
                            TextButton(
                                onClick = { selected?.summary?.id?.let { id -> viewPhoto(id, message.id) } },
                                enabled = !sending,
                            ) { Text("Фото в сообщении") }
                        }
                    }
                }
                if (selected?.summary?.status == "closed") {
                    item { Text("Обращение закрыто.", color = appMuted) }
                }
            }
            status?.let { Text(it, color = appMuted, style = MaterialTheme.typography.bodySmall) }
            // The form shows for a new ticket or an open one; a closed ticket gets only the closed
            // label above.
            if (selected == null || selected?.summary?.status == "open") {
                if (selected == null) {
                    Text(
                        "Текст и фото увидит сотрудник поддержки. Обращение хранится в России. Отредактированный текст может передаваться через Telegram. Проверьте, что в сообщении и на снимке нет паролей, кодов доступа и других конфиденциальных данных.",
                        color = appMuted, style = MaterialTheme.typography.bodySmall,
                    )
                    // Consent is asked only when a new ticket would be created; replies to an
                    // existing ticket skip it.
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(
                            checked = consent,
                            onCheckedChange = { consent = it },
                            enabled = !sending && pending == null,
                        )
                        Text(
                            "Согласен передать обращение сотруднику на этих условиях",
                            color = appTextSoft, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending && pending == null,
                    label = { Text("Сообщение") },
                    maxLines = 4,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // Guards against a stale thumbnail in the short time after the attachment is
                    // cleared.
                    attachmentPreview?.takeIf { attachment != null }?.let { image ->
                        Image(image.asImageBitmap(), "Фото к отправке", Modifier.size(48.dp), contentScale = ContentScale.Fit)
                    }
                    TextButton(enabled = !sending && pending == null, onClick = {
                        if (attachment != null) {
                            attachment = null
                        } else {
                            // The generation bump drops a refresh in flight, and the busy flag
                            // stays set until the picker result is handled.
                            generation += 1; sending = true; picking = true
                            // Without an app that handles the document picker, the flags are
                            // released and a message is shown instead.
                            try { picker.launch(arrayOf("image/jpeg", "image/png")) }
                            catch (_: ActivityNotFoundException) {
                                sending = false; picking = false
                                status = "На устройстве нет приложения для выбора фото."
                            }
                        }
                    }) { Text(if (attachment != null) "Убрать фото" else "Фото") }
                    // Mirrors the guards in send. A pending operation enables the button whatever
                    // the draft holds, so it can be retried.
                    Button(
                        onClick = ::send,
                        enabled = !sending && !loading && (
                            pending != null ||
                                (draft.isNotBlank() || attachment != null) &&
                                draft.codePointCount(0, draft.length) <= 2000 &&
                                (selected != null || consent)
                            ),
                    ) {
                        // The pending-and-idle label marks a retry after an uncertain failure.
                        Text(
                            if (sending && pending != null) "Отправляем…"
                            else if (pending != null) "Повторить ту же отправку"
                            else "Отправить человеку",
                        )
                    }
                }
            }
        }
    }

    // The dialog shows while a downloaded photo is held; dismissing it or tapping OK clears it.
    preview?.let { image ->
        AlertDialog(
            onDismissRequest = { preview = null },
            confirmButton = { TextButton({ preview = null }) { Text("OK") } },
            title = { Text("Фото") },
            text = {
                Image(
                    image.asImageBitmap(), "Фото из обращения",
                    Modifier.fillMaxWidth().heightIn(max = 480.dp), contentScale = ContentScale.Fit,
                )
            },
        )
    }
}
