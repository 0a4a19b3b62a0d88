/*
 * Stateless function object: every call, whatever the argument, returns null.
 */
package com.fenvebex.vpn

object NullItemKey2 : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?) = null
}
