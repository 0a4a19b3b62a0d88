/*
 * A key function that returns null for every item.
 */
package com.fenvebex.vpn

private object AppsPageDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
