// The start, not a test: runs the program on Robolectric (the Android host here) with the backend
// stand-in, which offers the build's signed 2.3.11 update, launches MainActivity and TvActivity as a
// launcher would, and writes a picture of what each shows to target/start/phone.png and
// target/start/tv.png. Run by the README's start command.
package com.fenvebex.vpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.fenvebex.vpn.standin.BackendStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowVpnBuilder::class, ShadowDevicePackageManager::class], qualifiers = "w411dp-h891dp-xxhdpi")
class ProgramStart {
    @Test
    fun start() {
        BackendStandIn.ensureStarted()
        // A newer version, signed with the installed app's key, is offered once signed in.
        VpnDevice.signInstalledApp(RuntimeEnvironment.getApplication())
        BackendStandIn.publishUpdate("2.3.11", File(System.getProperty("standin.dir"), "update.apk").readBytes())
        picture(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "phone")
        // A television screen is landscape.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-xhdpi")
        picture(Robolectric.buildActivity(TvActivity::class.java).setup().get(), "tv")
    }

    private fun picture(activity: Activity, name: String) {
        // Lets the first frames and the launch's background replies settle.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} shows: ${file.absolutePath}")
    }
}
