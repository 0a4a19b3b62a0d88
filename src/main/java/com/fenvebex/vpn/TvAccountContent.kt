package com.fenvebex.vpn

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class TvAccountContent(
    val invite: String,
    val emailState: MutableState<String?>,
    val context: Context,
    val justLinkedState: MutableState<Boolean>,
    val linkingEmailState: MutableState<Boolean>
) {
    /**
     * The onBack lambda is remembered against all five inputs, so it is rebuilt only when one of
     * them changes.
     */
    @Composable
    operator fun invoke() {
        val onActivate: (String) -> Unit = {}
        val onBack: () -> Unit = remember(
            this.emailState, this.context, this.invite, this.justLinkedState, this.linkingEmailState
        ) {
            {
                // Reads the stored bound email; a non-null result marks the account as just
                // linked, and the linking flag is always cleared afterwards.
                val boundEmail = ProfileStore.boundEmail(context, invite)
                emailState.value = boundEmail
                justLinkedState.value = emailState.value != null
                linkingEmailState.value = false
            }
        }
        // onActivate does nothing, so an activation the card asks for is discarded.
        OnboardingCard(null, onActivate, true, invite, onBack)
    }
}
