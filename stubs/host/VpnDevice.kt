// Stand-in for the VPN device Robolectric lacks: VpnService.Builder.establish() returns one end of a
// pipe instead of null, the builder takes excluded apps as the system does, and the intents the app
// sends to FenvebexVpnService reach one running instance, as the system would deliver them. Its package
// manager reads an APK's signer from the APK's JAR signature, and the installed app is signed with the
// build's app key (target/standin/app.cer). Used by the tests and by the start.
package com.fenvebex.vpn

import android.app.Application
import android.app.ApplicationPackageManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.jar.JarFile
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    private val disallowed = mutableListOf<String>()

    /** As on a device, only an installed app can be left out (else NameNotFoundException). */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowed += packageName
        return builder
    }

    /** The interface's descriptor is the pipe's read end; the device keeps the write end. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        // This always returns a descriptor, even when the app has not been prepared or its consent
        // was revoked. Android's establish returns null in that case.
        val (read, write) = ParcelFileDescriptor.createPipe()
        VpnDevice.packets = ParcelFileDescriptor.AutoCloseOutputStream(write)
        VpnDevice.excludedApps = disallowed.toList()
        return read
    }
}

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowDevicePackageManager : ShadowApplicationPackageManager() {
    /** Robolectric parses the archive; its signers come from the APK's own signature, as on a device. */
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val signing = PackageManager.GET_SIGNING_CERTIFICATES
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and signing.inv()) ?: return null
        if (flags and signing == 0) return info
        // An archive whose signature does not verify is not read at all.
        val signers = try { jarSigners(archiveFilePath) } catch (_: SecurityException) { return null }
        return info.apply { signingInfo = VpnDevice.signingInfo(signers) }
    }

    /** The certificates that signed every entry; none when an entry is unsigned or the signers differ. */
    private fun jarSigners(path: String): List<Signature> = JarFile(path, true).use { jar ->
        jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
            // An entry's certificates are known once it is read whole and its digest checked.
            jar.getInputStream(entry).use { it.readBytes() }
            entry.certificates.orEmpty().toSet()
        }.distinct().singleOrNull().orEmpty().map { Signature(it.encoded) }
    }
}

object VpnDevice {
    /** Where the device's outgoing packets go: the interface the last establish opened. */
    @Volatile var packets: ParcelFileDescriptor.AutoCloseOutputStream? = null
    /** The apps whose traffic the last established interface leaves out. */
    @Volatile var excludedApps: List<String> = emptyList()
    private var service: ServiceController<FenvebexVpnService>? = null
    private var startId = 0

    internal fun signingInfo(signers: List<Signature>) =
        SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers.toTypedArray()) }

    /** The installed app is signed with the build's app key, as a release build is. */
    fun signInstalledApp(app: Application) {
        val signer = Signature(File(System.getProperty("standin.dir"), "app.cer").readBytes())
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo(listOf(signer))
    }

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
