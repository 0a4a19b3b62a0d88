/*
 * Stores nineteen captured values, laid out exactly as in MainActivityKtExternalSyntheticLambda10,
 * but on invocation forwards them to `$r8$lambda$RLIlH9tk5U2JUj4UP_mNAGqSORg` instead, appending
 * the Composer and Int it receives.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.Composer

class MainActivityKtExternalSyntheticLambda13 : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: String
    @JvmField val `f$1`: Boolean
    @JvmField val `f$2`: List<*>
    @JvmField val `f$3`: Int
    @JvmField val `f$4`: String
    @JvmField val `f$5`: String
    @JvmField val `f$6`: Long
    @JvmField val `f$7`: Long
    @JvmField val `f$8`: Int
    @JvmField val `f$9`: Long
    /**
     * Nullable; a null here is passed through untouched.
     */
    @JvmField val `f$10`: BootstrapClient.Subscription?
    @JvmField val `f$11`: Function0<*>
    @JvmField val `f$12`: Function0<*>
    @JvmField val `f$13`: Function0<*>
    @JvmField val `f$14`: Function1<*, *>
    @JvmField val `f$15`: Function1<*, *>
    @JvmField val `f$16`: Function0<*>
    @JvmField val `f$17`: Int
    @JvmField val `f$18`: Int

    /**
     * Neither argument is checked beyond the casts: a null or wrongly typed `composer` or `num`
     * throws, and whatever the target returns goes back to the caller.
     */
    override fun invoke(composer: Any?, num: Any?): Any? {
        return `$r8$lambda$RLIlH9tk5U2JUj4UP_mNAGqSORg`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, composer as Composer, num as Int)
    }

    /**
     * Fields and parameters share indices, and invoke forwards by the same indices, so inserting
     * or reordering a parameter means changing the field list and the forwarding call together.
     */
    constructor(`f$0`: String, `f$1`: Boolean, `f$2`: List<*>, `f$3`: Int, `f$4`: String, `f$5`: String, `f$6`: Long, `f$7`: Long, `f$8`: Int, `f$9`: Long, `f$10`: BootstrapClient.Subscription?, `f$11`: Function0<*>, `f$12`: Function0<*>, `f$13`: Function0<*>, `f$14`: Function1<*, *>, `f$15`: Function1<*, *>, `f$16`: Function0<*>, `f$17`: Int, `f$18`: Int) {
        this.`f$0` = `f$0`
        this.`f$1` = `f$1`
        this.`f$2` = `f$2`
        this.`f$3` = `f$3`
        this.`f$4` = `f$4`
        this.`f$5` = `f$5`
        this.`f$6` = `f$6`
        this.`f$7` = `f$7`
        this.`f$8` = `f$8`
        this.`f$9` = `f$9`
        this.`f$10` = `f$10`
        this.`f$11` = `f$11`
        this.`f$12` = `f$12`
        this.`f$13` = `f$13`
        this.`f$14` = `f$14`
        this.`f$15` = `f$15`
        this.`f$16` = `f$16`
        this.`f$17` = `f$17`
        this.`f$18` = `f$18`
    }
}
