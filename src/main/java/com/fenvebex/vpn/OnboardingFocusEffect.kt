package com.fenvebex.vpn

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private class OnboardingFocusEffect(
    private val television: Boolean,
    private val installationUsed: Boolean,
    private val firstFocus: FocusRequester,
    private val verified: MutableState<Boolean>
) {
    // On TV, moves focus to the first control unless the card is verified and installation is unused.
    operator fun invoke() {
        // Off TV this does nothing, so touch layouts never get focus moved for them.
        if (!television) {
            return
        }
        // When the card is unverified, or is verified with installation already used, focus goes
        // to the first control.
        if (!verified.value || installationUsed) {
            firstFocus.requestFocus()
        }
    }
}
