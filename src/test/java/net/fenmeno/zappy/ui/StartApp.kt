package net.fenmeno.zappy.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import net.fenmeno.zappy.ble.BlePermissions
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): launches MainActivity as Android would, with the Bluetooth and notification
 * permissions granted, prints what Home and each tab show and saves a PNG of each under target/screens/.
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        // All Bluetooth permissions granted, so Home starts without the permission request.
        val s = Screen(*BlePermissions.all)
        val dir = File("target/screens").apply { mkdirs() }
        for (screen in listOf("Home", "Graph", "Control", "Settings")) {
            // Home is what shows at start, so it takes no click.
            if (screen != "Home") s.click(screen)
            println("== $screen")
            s.nodes().flatMap { s.texts(it) }.forEach { println("  $it") }
            val view = s.activity.window.decorView
            // The bitmap matches the window's full size.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality value 100 has no effect.
            File(dir, "${screen.lowercase()}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screens saved in ${dir.absolutePath}")
    }
}
