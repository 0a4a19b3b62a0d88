/*
 * Five display states that select the orb's colors, dot count and motion.
 */
package com.fenvebex.vpn

enum class AThinkingState {
    REST,
    WORKING,
    CONNECTED,
    SUCCESS,
    ERROR,
}
