/*
 * Fills an onboarding button row with either a small progress spinner or a text label. The shared
 * busy state picks between them, and the challenge and existing access pick the label wording.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.onboardingButtonContent(
    buttonContent: Color,
    existingAccess: String,
    television: Boolean,
    busy: MutableState<Boolean>,
    challenge: MutableState<String>,
) {
    // While busy is true the spinner replaces the label entirely, drawn in the caller's
    // buttonContent colour.
    if (busy.value) {
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = buttonContent,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            when {
                // A blank challenge means no code has been requested yet, so the label asks to
                // continue. Once a challenge exists, a non-blank existingAccess selects the
                // confirm-email label, otherwise the confirm-and-sign-in label.
                challenge.value.isBlank() -> "Продолжить"
                existingAccess.isNotBlank() -> "Подтвердить почту"
                else -> "Подтвердить и войти"
            },
            fontSize = if (television) 18.sp else 14.sp,
        )
    }
}
