/*
 * Four account states; the enum is internal, so it is visible only within this module.
 */
package com.fenvebex.vpn

internal enum class AccountState { LOADING, OK, OFFLINE, INVALID }
