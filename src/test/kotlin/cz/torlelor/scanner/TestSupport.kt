package cz.torlelor.scanner

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

val context: Context get() = RuntimeEnvironment.getApplication()

/** A real JPEG file of the given size, as the device's scanner would write it. */
fun jpeg(name: String, width: Int = 40, height: Int = 30, rgb: Int = 0x3366AA): File {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, rgb)
    return File(context.cacheDir, name).also { check(ImageIO.write(image, "jpg", it)) }
}

/** A batch of [pages] single-page documents imported as one scanner session. */
fun importedBatch(pages: Int): ScanBatch =
    batchArchive(context).importNewSession(
        UUID.randomUUID().toString(),
        List(pages) { index -> jpeg("page-$index-${UUID.randomUUID()}.jpg", rgb = 0x102030 * (index + 1)) }
            .map { file -> { file.inputStream() } }
    )

/**
 * Robolectric gives each test a new Application, but lifecycle's AndroidViewModelFactory keeps the
 * first one in a static field, and view models would then open the first test's files.
 */
fun freshViewModelFactory() {
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
}

fun initWorkManager() {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
}

/** Runs the main looper until the background work of the view models has landed. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition not reached in time." }
        Thread.sleep(10)
    }
}

fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun View.findText(text: String): TextView = findAll { it is TextView && it.text.toString() == text }.first() as TextView

fun View.findAll(match: (View) -> Boolean): List<View> =
    (if (match(this)) listOf(this) else emptyList()) +
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).findAll(match) } else emptyList()

fun View.swipe(dx: Float, dy: Float) {
    val time = SystemClock.uptimeMillis()
    listOf(
        MotionEvent.ACTION_DOWN to (0f to 0f),
        MotionEvent.ACTION_MOVE to (dx / 2 to dy / 2),
        MotionEvent.ACTION_UP to (dx to dy)
    ).forEach { (action, offset) ->
        val event = MotionEvent.obtain(time, time, action, 300f + offset.first, 300f + offset.second, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }
}
