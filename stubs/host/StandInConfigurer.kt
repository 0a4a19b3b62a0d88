// Part of the backend stand-in (test code only): tells Robolectric to leave the stand-in's package
// to the system class loader, so every sandbox and every plain JUnit test of one JVM share the one
// server on port 443 and its state. Registered in src/test/resources/META-INF/services.
package com.fenvebex.vpn.standin

import org.robolectric.config.AndroidConfigurer
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Interceptors
import org.robolectric.internal.bytecode.ShadowProviders

class StandInConfigurer(shadowProviders: ShadowProviders) : AndroidConfigurer(shadowProviders) {
    override fun configure(builder: InstrumentationConfiguration.Builder, interceptors: Interceptors) {
        super.configure(builder, interceptors)
        builder.doNotAcquirePackage("com.fenvebex.vpn.standin.")
    }
}
