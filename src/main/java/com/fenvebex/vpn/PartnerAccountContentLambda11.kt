/*
 * Wraps one partner account action and its arguments as a no-argument function, so invoking it
 * later runs runPartnerAccountAction with the stored values and state.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.MutableState

class PartnerAccountContentLambda11(
  val text: String,
  val terms: PartnerTerms,
  val amount: Long,
  val index: Int,
  val state: MutableState<String>
) : Function0<Any?> {
  override fun invoke() = runPartnerAccountAction(
    text, terms, amount, index, state)
}
