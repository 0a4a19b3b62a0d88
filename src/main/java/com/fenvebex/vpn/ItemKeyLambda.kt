/*
 * Maps a list index to the key of that item; out-of-range indexes throw.
 */
package com.fenvebex.vpn

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
