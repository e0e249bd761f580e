/*
 * Launches the app against the local Backend, prints every text found and draws the window's decor
 * view into target/screen.png; NATIVE graphics mode makes Robolectric render real pixels.
 */
package com.jalverel.helpontour

import android.graphics.*
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : BackendTest() {
    @Test
    fun start() {
        launch()
        val screen = activity.window.decorView
        texts().forEach(::println)
        // createBitmap throws on a zero width or height, so this needs the view already laid out.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
