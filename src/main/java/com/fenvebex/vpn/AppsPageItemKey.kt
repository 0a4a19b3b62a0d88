/*
 * Turns an item key function into an index lookup over a fixed list.
 */
package com.fenvebex.vpn

internal class AppsPageItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
