/*
 * Captures forty-seven values when built and, when called with a Composer and an Int, forwards
 * every one of them in index order, followed by those two arguments, to
 * `$r8$lambda$3WRt8g9dN7PoGyIGPrtKgFZJ6T8`. The fields mix plain values (Booleans, Longs, Strings,
 * Ints, three lists and two nullable objects) with sixteen no-argument or one-argument functions,
 * one two-argument function and five trailing Ints. Nothing is computed or validated here; the
 * object only keeps the values together until the call.
 */
package com.fenvebex.vpn

import androidx.compose.runtime.Composer

/**
 * Its field list and constructor signature match those of MainActivityKtExternalSyntheticLambda51,
 * 52 and 53; only the forwarding target differs.
 */
class MainActivityKtExternalSyntheticLambda50 : Function2<Any?, Any?, Any?> {
    @JvmField val `f$0`: Boolean
    @JvmField val `f$1`: Long
    @JvmField val `f$2`: String
    @JvmField val `f$3`: Boolean
    @JvmField val `f$4`: Boolean
    @JvmField val `f$5`: Boolean
    @JvmField val `f$6`: Int
    @JvmField val `f$7`: Function0<*>
    /**
     * The only two-argument function captured; it is forwarded like the rest and never called
     * here.
     */
    @JvmField val `f$8`: Function2<*, *, *>
    @JvmField val `f$9`: List<*>
    @JvmField val `f$10`: Int
    @JvmField val `f$11`: String
    @JvmField val `f$12`: String
    @JvmField val `f$13`: List<*>
    @JvmField val `f$14`: Boolean
    @JvmField val `f$15`: String
    @JvmField val `f$16`: Long
    @JvmField val `f$17`: Long
    @JvmField val `f$18`: Int
    @JvmField val `f$19`: Long
    @JvmField val `f$20`: String
    @JvmField val `f$21`: List<*>
    @JvmField val `f$22`: Boolean
    @JvmField val `f$23`: Boolean
    /**
     * Nullable, like `f$26`; null values are kept and passed on without any check.
     */
    @JvmField val `f$24`: Updater.UpdateInfo?
    @JvmField val `f$25`: String
    @JvmField val `f$26`: BootstrapClient.Subscription?
    @JvmField val `f$27`: Function0<*>
    @JvmField val `f$28`: Function0<*>
    @JvmField val `f$29`: Function0<*>
    @JvmField val `f$30`: Function1<*, *>
    @JvmField val `f$31`: Function1<*, *>
    @JvmField val `f$32`: Function0<*>
    @JvmField val `f$33`: Function0<*>
    @JvmField val `f$34`: Function1<*, *>
    @JvmField val `f$35`: Function1<*, *>
    @JvmField val `f$36`: Function1<*, *>
    @JvmField val `f$37`: Function0<*>
    @JvmField val `f$38`: Function1<*, *>
    @JvmField val `f$39`: Function1<*, *>
    @JvmField val `f$40`: Function0<*>
    @JvmField val `f$41`: Function0<*>
    @JvmField val `f$42`: Int
    @JvmField val `f$43`: Int
    @JvmField val `f$44`: Int
    @JvmField val `f$45`: Int
    @JvmField val `f$46`: Int

    /**
     * Casting `composer` to Composer and `num` to Int throws if either is null or of another type,
     * so the forty-seven stored values are only handed on with valid call arguments; the target's
     * return value comes back unchanged as Any?.
     */
    override fun invoke(composer: Any?, num: Any?): Any? {
        return `$r8$lambda$3WRt8g9dN7PoGyIGPrtKgFZJ6T8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`, `f$35`, `f$36`, `f$37`, `f$38`, `f$39`, `f$40`, `f$41`, `f$42`, `f$43`, `f$44`, `f$45`, `f$46`, composer as Composer, num as Int)
    }

    /**
     * Parameter N is stored in `f$N`, and invoke reads the fields back in that order, so field
     * list, constructor and forwarding call must stay in step. Many slots share a type, such as
     * the Strings at 2, 11, 12, 15, 20 and 25 or the Longs at 1, 16, 17 and 19, so a misplaced
     * argument among them compiles and reaches the wrong parameter of the target.
     */
    constructor(`f$0`: Boolean, `f$1`: Long, `f$2`: String, `f$3`: Boolean, `f$4`: Boolean, `f$5`: Boolean, `f$6`: Int, `f$7`: Function0<*>, `f$8`: Function2<*, *, *>, `f$9`: List<*>, `f$10`: Int, `f$11`: String, `f$12`: String, `f$13`: List<*>, `f$14`: Boolean, `f$15`: String, `f$16`: Long, `f$17`: Long, `f$18`: Int, `f$19`: Long, `f$20`: String, `f$21`: List<*>, `f$22`: Boolean, `f$23`: Boolean, `f$24`: Updater.UpdateInfo?, `f$25`: String, `f$26`: BootstrapClient.Subscription?, `f$27`: Function0<*>, `f$28`: Function0<*>, `f$29`: Function0<*>, `f$30`: Function1<*, *>, `f$31`: Function1<*, *>, `f$32`: Function0<*>, `f$33`: Function0<*>, `f$34`: Function1<*, *>, `f$35`: Function1<*, *>, `f$36`: Function1<*, *>, `f$37`: Function0<*>, `f$38`: Function1<*, *>, `f$39`: Function1<*, *>, `f$40`: Function0<*>, `f$41`: Function0<*>, `f$42`: Int, `f$43`: Int, `f$44`: Int, `f$45`: Int, `f$46`: Int) {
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
        this.`f$19` = `f$19`
        this.`f$20` = `f$20`
        this.`f$21` = `f$21`
        this.`f$22` = `f$22`
        this.`f$23` = `f$23`
        this.`f$24` = `f$24`
        this.`f$25` = `f$25`
        this.`f$26` = `f$26`
        this.`f$27` = `f$27`
        this.`f$28` = `f$28`
        this.`f$29` = `f$29`
        this.`f$30` = `f$30`
        this.`f$31` = `f$31`
        this.`f$32` = `f$32`
        this.`f$33` = `f$33`
        this.`f$34` = `f$34`
        this.`f$35` = `f$35`
        this.`f$36` = `f$36`
        this.`f$37` = `f$37`
        this.`f$38` = `f$38`
        this.`f$39` = `f$39`
        this.`f$40` = `f$40`
        this.`f$41` = `f$41`
        this.`f$42` = `f$42`
        this.`f$43` = `f$43`
        this.`f$44` = `f$44`
        this.`f$45` = `f$45`
        this.`f$46` = `f$46`
    }
}
