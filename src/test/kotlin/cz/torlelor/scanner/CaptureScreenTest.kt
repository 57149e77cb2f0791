/*
 * Drives the batch capture screen end to end on Robolectric. Each test reaches it through the home
 * screen's button, answers the scanner intent it launches with JPEG files, then checks the batch
 * archive and the next started activity. captureController rebuilds GoogleBatchCaptureActivity
 * from the exact intent the home screen started, so its extras come from the app rather than the
 * test. The import-failure tests name a page file that does not exist yet and write it just before
 * the retry.
 */
package cz.torlelor.scanner

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CaptureScreenTest {
    /**
     * Runs before every test: it resets the view-model factory so view models do not open a
     * previous test's files, and it starts WorkManager on a synchronous executor.
     */
    @Before
    fun setUp() {
        freshViewModelFactory()
        initWorkManager()
    }

    /**
     * Returns only the activity; the recreation test needs the controller itself, so it calls
     * captureController directly.
     */
    private fun capture(batchId: String? = null) = captureController(batchId).get()

    /** Opens the capture screen with the intent that the home screen sends. */
    private fun captureController(batchId: String? = null): ActivityController<GoogleBatchCaptureActivity> {
        val home = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        // Only whether batchId is null matters here: null picks the new-batch button, anything
        // else picks the add-pages button, and the batch behind that button is whatever the home
        // screen shows.
        val button = if (batchId == null) "Nová dávka" else "Přidat další strany"
        // The home list loads in the background, so the button's text is awaited before the click.
        waitUntil { home.window.decorView.texts().contains(button) }
        home.window.decorView.findText(button).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(GoogleBatchCaptureActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(GoogleBatchCaptureActivity::class.java, intent).setup()
    }

    /** Plays the device's scanner: answers the launched intent with these pages. */
    private fun ComponentActivity.scanned(code: Int, vararg pages: File) {
        // waitUntil with a true condition idles the main looper once, so the scanner request the
        // capture screen queued has started before it is read.
        waitUntil { true }
        val launched = shadowOf(this).nextStartedActivityForResult
        assertEquals(100, launched.intent.getIntExtra("page_limit", 0))
        val result = Intent().apply {
            // The first page creates the ClipData and later pages are appended to it, so their
            // order is kept; with no pages the result has neither clip data nor data, which is the
            // empty-result case.
            pages.map { Uri.fromFile(it) }.forEach { uri ->
                clipData?.addItem(ClipData.Item(uri)) ?: run { clipData = ClipData.newRawUri("", uri) }
            }
        }
        shadowOf(this).receiveResult(launched.intent, code, result)
    }

    private fun GoogleBatchCaptureActivity.shows(text: String) =
        waitUntil { window.decorView.texts().contains(text) }

    @Test
    fun scannedPagesMakeANewBatchAndOpenItsReview() {
        val activity = capture()
        activity.scanned(Activity.RESULT_OK, jpeg("one.jpg"), jpeg("two.jpg"))
        waitUntil { activity.isFinishing }
        // single() also asserts that the two scanned pages became exactly one batch.
        val batch = batchArchive(context).list().single()
        assertEquals(2, batch.pageCount)
        val review = shadowOf(activity).nextStartedActivity
        assertEquals(BatchSwipeReviewActivity::class.java.name, review.component?.className)
        assertEquals(batch.id, review.getStringExtra("batch_id"))
    }

    @Test
    fun pagesAppendToTheChosenBatch() {
        val batch = importedBatch(1)
        val activity = capture(batch.id)
        activity.scanned(Activity.RESULT_OK, jpeg("three.jpg"))
        waitUntil { activity.isFinishing }
        // One imported page plus one scanned page leaves one batch with 2 pages, not a second
        // batch.
        assertEquals(listOf(2), batchArchive(context).list().map { it.pageCount })
    }

    @Test
    fun cancelAndEmptyResultAreShown() {
        val cancelled = capture()
        cancelled.scanned(Activity.RESULT_CANCELED)
        cancelled.shows("Skenování bylo zrušeno.")
        val empty = capture()
        empty.scanned(Activity.RESULT_OK)
        empty.shows("Skener nevrátil žádnou stránku.")
        assertTrue(empty.window.decorView.findText("Zkusit znovu").isShown)
        empty.window.decorView.findText("Zkusit znovu").performClick()
        // The retry click launches the scanner again, and answering it with one page lets the
        // screen finish.
        empty.scanned(Activity.RESULT_OK, jpeg("again.jpg"))
        waitUntil { empty.isFinishing }
    }

    @Test
    fun failedImportIsRetriedIntoOneBatch() {
        val activity = capture()
        // The file is named but not yet written, so reading the second page fails and the import
        // cannot complete.
        val late = File(context.cacheDir, "late.jpg")
        activity.scanned(Activity.RESULT_OK, jpeg("first.jpg"), late)
        activity.shows("Skeny se nepodařilo bezpečně uložit. Zkuste import zopakovat; dávka se nezdvojí.")
        // Nothing from the partial import is kept: the archive is still empty.
        assertEquals(emptyList<ScanBatch>(), batchArchive(context).list())
        // Writing the missing file now lets the retry read both pages, and the result is one
        // 2-page batch.
        jpeg("late.jpg")
        activity.window.decorView.findText("Zkusit znovu").performClick()
        waitUntil { activity.isFinishing }
        assertEquals(listOf(2), batchArchive(context).list().map { it.pageCount })
    }

    @Test
    fun savedPagesAreStoredAfterTheProcessIsRecreated() {
        val controller = captureController()
        val late = File(context.cacheDir, "late.jpg")
        controller.get().scanned(Activity.RESULT_OK, jpeg("first.jpg"), late)
        controller.get().shows("Skeny se nepodařilo bezpečně uložit. Zkuste import zopakovat; dávka se nezdvojí.")
        // The saved Bundle is all the recreated activity gets besides the original intent.
        val saved = Bundle().also { controller.saveInstanceState(it) }
        jpeg("late.jpg")
        // With the late file written, the recreated screen imports both pages and finishes with no
        // retry click.
        val recreated = Robolectric.buildActivity(GoogleBatchCaptureActivity::class.java, controller.intent).setup(saved).get()
        waitUntil { recreated.isFinishing }
        assertEquals(listOf(2), batchArchive(context).list().map { it.pageCount })
    }
}
