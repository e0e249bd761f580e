package com.jalverel.helpontour

import android.graphics.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : BackendTest() {
    @Test
    fun start() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val screen = activity.window.decorView
        waitFor { texts(screen).any { it.startsWith("Live tonight") } }
        texts(screen).forEach(::println)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
