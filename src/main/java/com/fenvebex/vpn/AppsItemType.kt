/*
 * Maps a list index to the content type of items[index] via contentType.
 */
package com.fenvebex.vpn

private class AppsItemType(
    private val contentType: (InstalledApps.Entry) -> Any,
    private val items: List<InstalledApps.Entry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
