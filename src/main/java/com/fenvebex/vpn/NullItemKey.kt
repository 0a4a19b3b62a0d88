/*
 * Key function that ignores its argument and always returns null.
 */
package com.fenvebex.vpn

object NullItemKey : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?) = null
}
