/*
 * Picks the account screen for the device form and fills it from inputs fixed at construction. The
 * support callback arrives per call. A TV build gets TvAccount inside a scrolling column;
 * otherwise AccountScreen is shown. Support goes only to AccountScreen and onRenew only to
 * TvAccount.
 */
package com.fenvebex.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class FenvebexAppContent(
    private val television: Boolean,
    private val invite: String,
    private val profiles: List<Profile>,
    private val subscription: BootstrapClient.Subscription,
    private val onReset: () -> Unit,
    private val onRenew: () -> Unit
) : @Composable (() -> Unit) -> Unit {
    @Composable
    override fun invoke(support: () -> Unit) {
        if (television) {
            // Remember keeps one FocusRequester across recompositions, so TvAccount always
            // receives the same instance.
            val focus = remember { FocusRequester() }
            // The remembered scroll state keeps the scroll position when this content recomposes.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                TvAccount(invite, subscription, onReset, focus, onRenew)
            }
        } else {
            // Profiles and support are used only on this branch.
            AccountScreen(invite, profiles, subscription, support, onReset)
        }
    }
}
