/*
 * Shows a dialog for renaming the device, keeping the edited text in remembered state and checking
 * its trimmed value before the suspend save callback runs on a coroutine tied to this composition.
 * While a save runs, the field and both buttons are disabled and outside dismissal is ignored. A
 * successful save closes the dialog. A thrown exception's message appears under the field until
 * the text is edited.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.launch

/**
 * onSave reports failure by throwing; onDismiss runs after a successful save as well as on cancel.
 */
@Composable
fun DeviceNameDialog(
    initialName: String,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> Unit,
) {
    // The remember call has no key, so initialName seeds the field only once and later changes to
    // it are not picked up.
    var name by remember { mutableStateOf(initialName) }
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val isTelevision = TvPlatform.isTelevision(LocalContext.current)

    // D-pad focus handling is only applied on TV devices
    fun Modifier.remoteFocus(): Modifier = if (isTelevision) tvFocus() else this

    val trimmed = name.trim()
    // The limit counts code points, not UTF-16 chars, so a surrogate pair such as an emoji counts
    // as one; for example, 64 emoji (128 chars) pass while 65 fail.
    val isInvalid = trimmed.isEmpty() || trimmed.codePointCount(0, trimmed.length) > 64
    val save = {
        if (!isInvalid && !saving) {
            // Setting saving before launching the coroutine stops a Done key press and a button
            // click from starting two saves at once.
            saving = true
            saveError = null
            scope.launch {
                try {
                    onSave(trimmed)
                    // Reached only if onSave returns normally, so a failed save keeps the dialog
                    // open for another try.
                    onDismiss()
                } catch (e: Exception) {
                    // The fallback text is used when the exception carries no message.
                    saveError = e.message ?: "Не удалось сохранить имя"
                } finally {
                    // Resetting in finally turns the controls back on after a failure so the user
                    // can retry.
                    saving = false
                }
            }
        }
    }

    // Taps outside the dialog and back presses do nothing while a save is in progress.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("Переименовать устройство") },
        text = {
            Column {
                Text(
                    "Название сохранится в аккаунте и будет видно на всех ваших устройствах.",
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        if (it.length <= 128) {
                            // An edit that would go past 128 chars is dropped whole, keeping the
                            // previous text, and any valid edit clears the stale save error.
                            name = it
                            saveError = null
                        }
                    },
                    label = { Text("Название устройства") },
                    supportingText = {
                        val message = saveError
                        if (message != null) {
                            Text(message, color = MaterialTheme.colorScheme.error)
                        }
                    },
                    singleLine = true,
                    enabled = !saving,
                    isError = isInvalid || saveError != null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                )
            }
        },
        confirmButton = {
            Button(
                onClick = save,
                modifier = Modifier.remoteFocus(),
                enabled = !isInvalid && !saving,
                content = {
                    Text(if (saving) "Сохранение…" else "Сохранить")
                },
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.remoteFocus(),
                enabled = !saving,
                content = { Text("Отмена") },
            )
        },
    )

    // The Unit key runs this once when the dialog enters composition, focusing the text field so
    // typing or the remote starts there; a dialog window not composed yet leaves focus as it is.
    LaunchedEffect(Unit) {
        runCatching { focusRequester.requestFocus() }
    }
}
