/*
 * Checks the home screen's batch list and its single-document flow on Robolectric, starting from
 * the package's launcher intent. Batches are written straight into the archive before launch and
 * then found as rows by content description and summary text. Every check goes through waitUntil,
 * because list loads and actions land on the main looper after background work. Sending runs
 * through WorkManager: the test finds the work by its batch-id tag and marks its constraints met.
 * Export and scanning are answered through Robolectric's started-activity results.
 */
package cz.torlelor.scanner

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Before
    fun setUp() {
        freshViewModelFactory()
        initWorkManager()
    }

    private fun launch(): ScannerActivity {
        // The !! fails the test when the package declares no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(ScannerActivity::class.java, intent).setup().get()
    }

    private val ScannerActivity.screen: View get() = window.decorView

    /**
     * Any view whose content description starts with this prefix counts as a row.
     */
    private fun ScannerActivity.rows() = screen.findAll { it.contentDescription?.startsWith("Otevřít dávku") == true }

    /**
     * single() fails when no row, or more than one, has a text starting with the summary.
     */
    private fun ScannerActivity.row(summary: String) = rows().single { row -> row.texts().any { it.startsWith(summary) } }

    private fun ScannerActivity.shows(text: String) = waitUntil { screen.texts().contains(text) }

    /**
     * Uses the most recent dialog, so it must follow the click that opened the confirmation.
     */
    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun reviewedBatch(): ScanBatch {
        val batch = importedBatch(2)
        // Every page of the 2-page import is marked reviewed, which is what lets this batch be
        // sent below.
        batch.documents.flatMap { it.pages }.forEach { batchArchive(context).reviewPage(batch.id, it.id, true) }
        return batch
    }

    @Test
    fun listsBatchesWithStatusAndSendsThroughTheWorker() {
        importedBatch(1)
        val reviewed = reviewedBatch()
        val home = launch()
        waitUntil { home.rows().size == 2 }
        assertEquals(2, home.screen.texts().count { it == "Uloženo v telefonu" })
        // The 1-page batch was never reviewed, so its send button stays disabled.
        assertFalse(home.row("1 doklad · 1 strana").findText("Odeslat dávku").isEnabled)

        home.row("2 doklady · 2 strany").findText("Odeslat dávku").performClick()
        // The work is looked up by the batch id, which the app uses as its tag.
        fun work() = WorkManager.getInstance(context).getWorkInfosByTag(reviewed.id).get()
        // The work is enqueued but has not run: it exists and the row shows its waiting text.
        waitUntil { work().isNotEmpty() && home.screen.texts().contains("Čeká na odeslání…") }
        // Meeting the constraints lets the synchronous executor run the worker at once. Sending is
        // not configured, so it ends with the message checked next, the button is enabled again
        // and the batch stays sealed.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work().single().id)
        home.shows("Odesílání není nastavené.")
        assertTrue(home.row("2 doklady · 2 strany").findText("Odeslat dávku").isEnabled)
        assertTrue(batchArchive(context).load(reviewed.id).sealed)
    }

    @Test
    fun deletesBatchAfterConfirm() {
        importedBatch(1)
        val home = launch()
        waitUntil { home.rows().size == 1 }
        // One batch was imported, so exactly one delete control exists.
        home.screen.findAll { it.contentDescription == "Smazat místní dávku" }.single().performClick()
        confirm()
        home.shows("Dávka byla smazána z telefonu. Kopie na serveru zůstává zachovaná.")
        assertEquals(0, home.rows().size)
        assertEquals(emptyList<ScanBatch>(), batchArchive(context).list())
    }

    @Test
    fun exportsBatchAsZip() {
        val batch = reviewedBatch()
        val home = launch()
        waitUntil { home.rows().size == 1 }
        // Clicking a reviewed row opens the document picker for a ZIP, answered here with a Uri to
        // a cache file.
        home.rows().single().performClick()
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("application/zip", picker.intent.type)
        val target = File(context.cacheDir, "batch.zip")
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        home.shows("ZIP celé dávky byl uložen.")
        // Names are compared after their first folder: two pages in order, then the manifest. The
        // folder name itself is checked below to end with the batch id.
        val names = ZipFile(target).use { zip -> zip.entries().toList().map { it.name.substringAfter('/') } }
        assertEquals(listOf("0001_0A.jpg", "0002_0A.jpg", "manifest.json"), names)
        assertTrue(ZipFile(target).use { it.entries().nextElement().name.endsWith("-${batch.id}/0001_0A.jpg") })
    }

    @Test
    fun scansSendsAndDeletesASingleDocument() {
        val home = launch()
        home.screen.findText("Naskenovat doklad").performClick()
        // Picks item 2 of the dialog; the scanner intent must then carry the base mode and
        // ScanArchive.MAX_PAGES as its page limit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        waitUntil { true }
        val scanner = shadowOf(home).nextStartedActivityForResult
        assertEquals(GmsDocumentScannerOptions.SCANNER_MODE_BASE, scanner.intent.getIntExtra("scanner_mode", 0))
        assertEquals(ScanArchive.MAX_PAGES, scanner.intent.getIntExtra("page_limit", 0))
        // The single page comes back as the intent's data, not as clip data.
        shadowOf(home).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg("receipt.jpg"))))
        home.shows("1 strana · Pouze v telefonu")
        assertEquals("BASE", ScanStore(context).list().single().mode)

        home.screen.findText("Odeslat doklad").performClick()
        home.shows("Odesílání není v této verzi nastavené.")
        home.screen.findText("Smazat doklad").performClick()
        confirm()
        home.shows("Místní kopie dokladu byla smazána.")
        assertEquals(emptyList<StoredDocument>(), ScanStore(context).list())
    }
}
