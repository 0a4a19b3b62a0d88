/*
 * Captures eleven values at construction and, when invoked, forwards `f$0` to `f$10` to
 * `$r8$lambda$EoJ5T6XmEiNn7Uvr3bOzjlQWosY`, followed by the incoming Composer and Int.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.Composer

class MainActivityKtExternalSyntheticLambda28 : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: String
    @JvmField val `f$1`: List<*>
    @JvmField val `f$2`: Boolean
    @JvmField val `f$3`: Boolean
    @JvmField val `f$4`: Function1<*, *>
    @JvmField val `f$5`: Function1<*, *>
    @JvmField val `f$6`: Function1<*, *>
    @JvmField val `f$7`: Function0<*>
    @JvmField val `f$8`: Function1<*, *>
    @JvmField val `f$9`: Function1<*, *>
    @JvmField val `f$10`: Int

    /**
     * The `as` casts throw on a null or non-matching argument, so the target is only reached with
     * a real Composer and Int.
     */
    override fun invoke(composer: Any?, num: Any?): Any? {
        return `$r8$lambda$EoJ5T6XmEiNn7Uvr3bOzjlQWosY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, composer as Composer, num as Int)
    }

    /**
     * The five Function1 slots (4, 5, 6, 8, 9) share one type, so swapping two of them would still
     * compile but hand each to the wrong parameter.
     */
    constructor(`f$0`: String, `f$1`: List<*>, `f$2`: Boolean, `f$3`: Boolean, `f$4`: Function1<*, *>, `f$5`: Function1<*, *>, `f$6`: Function1<*, *>, `f$7`: Function0<*>, `f$8`: Function1<*, *>, `f$9`: Function1<*, *>, `f$10`: Int) {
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
    }
}
