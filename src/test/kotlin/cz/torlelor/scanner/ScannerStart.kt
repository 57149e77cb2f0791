/*
 * Starts the app on Robolectric as a launcher would and prints the home screen's visible texts;
 * with native graphics it also draws the screen to a 1080×1920 PNG. The InitializationProvider is
 * created first so that the androidx.startup initializers run before the activity does.
 */
package cz.torlelor.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: starts the app as a launcher would, on Robolectric, its host here. Run it with
 * `mvn -B test -Dtest=ScannerStart`; with -Drobolectric.graphicsMode=NATIVE (x86_64) it also saves
 * target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class ScannerStart {
    @Test
    fun start() {
        Robolectric.buildContentProvider(InitializationProvider::class.java).create()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(ScannerActivity::class.java, launcher).setup().get()
        val screen = activity.window.decorView
        // Waits for a text with this prefix so that the printout shows the loaded screen, not its
        // first frame.
        waitUntil { screen.texts().any { it.startsWith("Zatím žádná") } }
        println("Started ${launcher.component?.className}:")
        screen.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            // Measuring and laying out at exactly 1080×1920 gives the view the same size as the
            // bitmap it draws into.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            screen.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // The path is resolved against the working directory.
            val file = File("target/home-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}
