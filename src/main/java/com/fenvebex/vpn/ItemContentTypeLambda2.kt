/*
 * Adapter from index to content type: reads items[index], then applies contentType.
 */
package com.fenvebex.vpn

class ItemContentTypeLambda2(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
