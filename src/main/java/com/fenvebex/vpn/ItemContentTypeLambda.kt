/*
 * Maps a list index to contentType of that item; out-of-range indexes throw.
 */
package com.fenvebex.vpn

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
