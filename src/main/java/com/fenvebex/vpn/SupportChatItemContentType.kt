/*
 * Turns an item-based content-type lambda into an index-based lookup over a fixed list.
 */
package com.fenvebex.vpn

internal class SupportChatItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
