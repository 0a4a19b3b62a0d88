/*
 * Reuses MainActivity unchanged except that televisionMode is overridden to true.
 */
package com.fenvebex.vpn

class TvActivity : MainActivity() {
    override val televisionMode = true
}
