package com.fenvebex.vpn

import android.os.Looper
import com.fenvebex.vpn.standin.BackendStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update offer from the stand-in, downloaded through UpdateCoordinator as doUpdate starts it. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @Test
    fun anOfferedUpdateDownloadsAndStopsAtVerification() {
        BackendStandIn.ensureStarted()
        BackendStandIn.reset()
        BackendStandIn.publishUpdate("2.3.11", ByteArray(300_000) { (it * 7).toByte() })
        val info = Updater.check("2.3.10")!!
        assertEquals("2.3.11", info.version)
        // The real download; the wrapper only keeps the failure the coordinator turns into its status.
        var failure: Throwable? = null
        UpdateCoordinator.transfer = { ctx, update, progress ->
            runCatching { Updater.download(ctx, update, progress) }.onFailure { failure = it }.getOrThrow()
        }
        UpdateCoordinator.start(RuntimeEnvironment.getApplication(), info)
        while (UpdateCoordinator.busy.value) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Robolectric cannot give a signed archive of this package, so verification refuses it.
        assertEquals(
            "Файл обновления не прошёл проверку приложения и подписи. Скачайте его заново.",
            failure?.message,
        )
        assertEquals("Не удалось. Попробуйте ещё раз.", UpdateCoordinator.statusFor(info))
        assertNull(UpdateCoordinator.readyFor(info))
        // The installer step on its own: a file in the update cache goes out through the manifest's FileProvider.
        val app = RuntimeEnvironment.getApplication()
        Updater.install(app, File(app.cacheDir, "updates/ready.apk").apply { writeBytes(byteArrayOf(1)) })
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content://com.fenvebex.vpn.fileprovider/updates/ready.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
