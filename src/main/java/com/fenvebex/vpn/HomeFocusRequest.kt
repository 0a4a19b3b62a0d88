/*
 * Wraps a FocusRequester so callers can move focus to it when needed.
 */
package com.fenvebex.vpn

import androidx.compose.ui.focus.FocusRequester

class HomeFocusRequest(
    private val homeFocus: FocusRequester
) {
    fun request() {
        this.homeFocus.requestFocus()
    }
}
