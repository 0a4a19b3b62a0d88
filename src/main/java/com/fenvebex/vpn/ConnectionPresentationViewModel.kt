/*
 * Carries an error state across Activity recreation, fenced by a generation counter. Each new
 * owner calls attach, which bumps the generation and consumes any retained error.
 * retainForConfiguration stores a snapshot only for the current generation. onCleared drops the
 * snapshot and bumps the generation.
 */
package com.fenvebex.vpn

import androidx.lifecycle.ViewModel

/**
 * Owns presentation facts that must survive an Activity recreation.
 *
 * [ownerGeneration] fences a superseded Activity: once a replacement attaches, an old owner
 * can no longer retain error text.
 */
internal class ConnectionPresentationViewModel : ViewModel() {

    data class AccountBinding(val invite: String?, val device: String?)

    data class Restored(
        val owner: Long,
        val state: String,
        val message: String?,
    )

    private data class ErrorSnapshot(val account: AccountBinding, val message: String?)

    private var ownerGeneration: Long = 0L
    private var retainedError: ErrorSnapshot? = null

    fun attach(account: AccountBinding?, running: Boolean): Restored {
        ownerGeneration += 1L
        // A snapshot is restored only when its binding equals the new account, compared by
        // data-class equality, and it is cleared either way, so it is used at most once.
        val retained = retainedError
            ?.takeIf { it.account == account }
        retainedError = null

        return when {
            // A running tunnel wins over a retained error.
            running -> Restored(ownerGeneration, "connected", null)
            retained != null -> Restored(ownerGeneration, "error", retained.message)
            else -> Restored(ownerGeneration, "disconnected", null)
        }
    }

    fun retainForConfiguration(owner: Long, account: AccountBinding?, state: String, message: String?) {
        // A superseded owner's generation no longer matches, so its late call is ignored.
        if (owner != ownerGeneration) return
        retainedError = if (account != null && state == "error") {
            ErrorSnapshot(account, message)
        } else {
            null
        }
    }

    override fun onCleared() {
        retainedError = null
        ownerGeneration += 1L
    }
}
