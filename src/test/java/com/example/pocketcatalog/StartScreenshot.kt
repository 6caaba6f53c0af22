/*
 * Launches MainActivity under Robolectric with native graphics and waits until the sample row
 * "Series 7 Smartwatch" is on screen. It then draws the window's decor view into a bitmap and
 * saves that bitmap as a PNG. Waiting first keeps the capture from showing a screen that has not
 * loaded yet.
 */
package com.example.pocketcatalog

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): Robolectric stands in for a device, launches MainActivity and
 * writes its first screen to target/screenshots/main.png. Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenshot {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Polls for up to ten seconds; if the text never appears, waitUntil throws and no file is
        // written.
        composeRule.waitUntil(10_000) {
            composeRule.onAllNodesWithText("Series 7 Smartwatch").fetchSemanticsNodes().isNotEmpty()
        }
        // The "screenshot" system property overrides the default path.
        val file = File(System.getProperty("screenshot", "target/screenshots/main.png"))
        // The folder is created first because opening the output stream fails when its parent is
        // missing.
        file.parentFile?.mkdirs()
        // The view is measured and drawn on the UI thread, where its width and height are already
        // laid out.
        composeRule.runOnUiThread {
            val view = composeRule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("MainActivity's first screen: ${file.absolutePath}")
    }
}
