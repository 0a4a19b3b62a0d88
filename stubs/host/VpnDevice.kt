// Stand-in for the VPN device Robolectric lacks: VpnService.Builder.establish() returns one end of a
// pipe instead of null, and the intents the app sends to FenvebexVpnService reach one running
// instance, as the system would deliver them. Used by the tests and by the start.
package com.fenvebex.vpn

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /** The interface's descriptor is the pipe's read end; the device keeps the write end. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (read, write) = ParcelFileDescriptor.createPipe()
        VpnDevice.packets = ParcelFileDescriptor.AutoCloseOutputStream(write)
        return read
    }
}

object VpnDevice {
    /** Where the device's outgoing packets go: the interface the last establish opened. */
    @Volatile var packets: ParcelFileDescriptor.AutoCloseOutputStream? = null
    private var service: ServiceController<FenvebexVpnService>? = null
    private var startId = 0

    /** Delivers every intent sent to the service since the last call, in order, to one instance. */
    fun deliver(app: Application) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            val live = service?.takeIf { it.get().application === app }
                ?: Robolectric.buildService(FenvebexVpnService::class.java, intent).create()
            service = live
            live.withIntent(intent).startCommand(0, ++startId)
        }
    }
}
