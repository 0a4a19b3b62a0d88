/*
 * Turns an item-based key lambda into an index-based lookup over a fixed list.
 */
package com.fenvebex.vpn

internal class SupportChatItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
