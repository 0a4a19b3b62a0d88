/*
 * Wraps the onboarding back handling as a plain no-argument function object that holds the access
 * string, optional finish callback and seven shared Compose states.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.MutableState

private class OnboardingBackAction(
    private val existingAccess: String,
    private val onFinishLink: (() -> Unit)?,
    private val mode: MutableState<String>,
    private val challenge: MutableState<String>,
    private val verified: MutableState<Boolean>,
    private val inactive: MutableState<Boolean>,
    private val transfer: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val invite: MutableState<String>,
) : () -> Unit {
    /**
     * Each call forwards every held value unchanged to onboardingCardBack, so all calls share the
     * same state objects.
     */
    override fun invoke() = onboardingCardBack(
        existingAccess,
        onFinishLink,
        mode,
        challenge,
        verified,
        inactive,
        transfer,
        error,
        invite,
    )
}
