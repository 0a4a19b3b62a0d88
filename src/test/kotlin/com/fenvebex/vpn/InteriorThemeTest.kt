/*
 * Checks that the stored interior theme mode decides the colours a screen is drawn with. It
 * composes a small screen inside AegisInteriorTheme, draws the real window into a bitmap and reads
 * a corner pixel. The test reads this pixel in light mode, then in dark mode after reopening the
 * screen. The screen is reopened by changing a key.
 */
package com.fenvebex.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes the draw below produce real pixels in the bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InteriorThemeTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun themeModeChangesTheColoursAScreenIsDrawnWith() {
        // Bumping this key throws away the composed screen and composes it again.
        var opened by mutableIntStateOf(0)
        // Light mode is stored before the first composition, so the first read sees it.
        setInteriorThemeMode(rule.activity, InteriorThemeMode.LIGHT)
        rule.setContent {
            // A new key opens the screen again, which reads the stored mode afresh.
            key(opened) {
                AegisInteriorTheme {
                    Column(Modifier.fillMaxSize().background(appCanvas).padding(16.dp)) {
                        PremiumCard { Text("Пробный доступ", color = appText) }
                        AegisConnectOrb("disconnected") {}
                    }
                }
            }
        }
        // The light pixel is read before the switch; the reopened screen is read afterwards.
        val light = cornerPixel()
        setInteriorThemeMode(rule.activity, InteriorThemeMode.DARK)
        opened++
        assertEquals(0xFFF4F4F5.toInt(), light)
        assertEquals(0xFF09090B.toInt(), cornerPixel())
    }

    /** Draws the window and returns its bottom-left pixel, where only the screen's canvas shows. */
    private fun cornerPixel(): Int {
        // waitForIdle lets the recomposition caused by the key change finish before the window is
        // drawn.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread into a bitmap the size of the decor view.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The pixel is taken 2 from the left edge and 3 from the bottom, inside the canvas's
        // background.
        return bitmap.getPixel(2, bitmap.height - 3)
    }
}
