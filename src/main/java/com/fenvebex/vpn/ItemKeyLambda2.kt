/*
 * Adapter from index to key: reads items[index], then applies the key function.
 */
package com.fenvebex.vpn

class ItemKeyLambda2(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
