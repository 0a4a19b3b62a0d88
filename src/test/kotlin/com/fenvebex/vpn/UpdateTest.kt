package com.fenvebex.vpn

import android.os.Looper
import com.fenvebex.vpn.standin.BackendStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The update offer from the stand-in, downloaded and installed through MainActivity.doUpdate. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDevicePackageManager::class])
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
        // Runs after the reset so the installed app's signing data exists before any download is
        // verified.
        VpnDevice.signInstalledApp(app)
    }

    /**
     * Polls every 20 ms on the wall clock, idling the main looper each time, and fails after 30 s.
     */
    private fun settle(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "still waiting after 30 s" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Publishes one of the build's APKs as 2.3.11, launches the app and taps «Обновить» once it is offered. */
    private fun download(apk: String): MainActivity {
        // The APK bytes come from the directory named by the standin.dir system property.
        BackendStandIn.publishUpdate("2.3.11", File(System.getProperty("standin.dir"), apk).readBytes())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The offer arrives asynchronously after launch; doUpdate is only called once updateInfo
        // is set.
        settle { activity.updateInfo.value != null }
        activity.doUpdate()
        // The download is finished once the coordinator is no longer busy.
        settle { !UpdateCoordinator.busy.value }
        return activity
    }

    @Test
    fun aSignedUpdateVerifiesAndItsFileGoesToTheInstaller() {
        val activity = download("update.apk")
        assertEquals("Обновление готово к установке", activity.updateProgress)
        // With the file already verified, the second call starts the installer instead of
        // downloading again.
        activity.doUpdate()
        val install = shadowOf(app).nextStartedActivity
        val file = UpdateCoordinator.readyFor(activity.updateInfo.value!!)!!
        // The installer gets a FileProvider content URI for the ready file, not a file path.
        assertEquals("content://com.fenvebex.vpn.fileprovider/updates/${file.name}", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun anUpdateSignedWithAnotherKeyIsRefused() {
        // The real download; the wrapper only keeps the failure the coordinator turns into its status.
        var failure: Throwable? = null
        // Set before download() launches the activity, so this download goes through the wrapper.
        UpdateCoordinator.transfer = { ctx, update, progress ->
            runCatching { Updater.download(ctx, update, progress) }.onFailure { failure = it }.getOrThrow()
        }
        val activity = download("foreign.apk")
        assertEquals(
            "Файл обновления не прошёл проверку приложения и подписи. Скачайте его заново.",
            failure?.message,
        )
        // The activity shows the generic failure text, while the detailed reason stays in the
        // caught exception.
        assertEquals("Не удалось. Попробуйте ещё раз.", activity.updateProgress)
        // No file is kept as ready for the refused update.
        assertNull(UpdateCoordinator.readyFor(activity.updateInfo.value!!))
    }
}
