/*
 * Exercises the swipe review of one batch on Robolectric. BatchSwipeReviewActivity is opened with
 * a batch_id extra, its view model is read through the activity's ViewModelProvider, and after
 * each action the test waits until that model's state is no longer busy before reloading the batch
 * from the archive. The tests cover swipes in four directions, recreation from a saved Bundle, a
 * refused continuation, the gesture help screen and a missing id.
 */
package cz.torlelor.scanner

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReviewScreenTest {
    @Before
    fun setUp() = freshViewModelFactory()

    private fun BatchSwipeReviewActivity.viewModel() = ViewModelProvider(this)[BatchSwipeReviewViewModel::class.java]

    /**
     * A null batchId leaves the extra out altogether, which is the missing-id case.
     */
    private fun open(batchId: String?) = Robolectric.buildActivity(
        BatchSwipeReviewActivity::class.java,
        Intent(context, BatchSwipeReviewActivity::class.java).apply { batchId?.let { putExtra("batch_id", it) } }
    ).setup().get()

    @Test
    fun swipesReviewTheBatchPageByPage() {
        val batch = importedBatch(3)
        val activity = open(batch.id)
        val root = activity.window.decorView
        val page = root.findAll { it is ReviewGestureView }.single() as ReviewGestureView
        // Keeps waiting while the state is null or busy.
        fun settled() = waitUntil { activity.viewModel().state.value?.busy == false }
        fun stored() = batchArchive(context).load(batch.id)
        settled()

        // Swiping right on the first page records it as reviewed.
        page.swipe(200f, 0f)
        settled()
        assertEquals(1, stored().reviewedPageIds.size)
        // Swiping up joins the next page to the current document, so the first document now has 2
        // pages.
        page.swipe(0f, -200f)
        settled()
        assertEquals(listOf(2), stored().documents.map { it.pages.size }.take(1))
        // Swiping down on the third page stores its id as excluded and shows the excluded overlay.
        page.swipe(0f, 200f)
        settled()
        assertEquals(listOf(batch.documents[2].pages[0].id), stored().excludedPageIds)
        assertTrue(root.texts().any { it.startsWith("Strana 3 z 3") } && page.excludedOverlay)
        // Swiping left on the same page clears the exclusion; afterwards 2 page ids are reviewed.
        page.swipe(-200f, 0f)
        settled()
        assertEquals(emptyList<String>(), stored().excludedPageIds)
        assertEquals(2, stored().reviewedPageIds.size)
    }

    @Test
    fun reviewLoadsAfterTheProcessIsRecreated() {
        val batch = importedBatch(2)
        // setup with an empty Bundle takes the restore path, and the page counter must still
        // appear for 2 pages.
        val activity = Robolectric.buildActivity(
            BatchSwipeReviewActivity::class.java,
            Intent(context, BatchSwipeReviewActivity::class.java).putExtra("batch_id", batch.id)
        ).setup(Bundle()).get()
        waitUntil { activity.window.decorView.texts().any { it.startsWith("Strana 1 z 2") } }
    }

    @Test
    fun continuationOnFirstKeptPageIsRefused() {
        val batch = importedBatch(2)
        val activity = open(batch.id)
        waitUntil { activity.viewModel().state.value?.busy == false }
        // Marking the first kept page as a continuation is refused with a message, and no page is
        // recorded as reviewed.
        activity.window.decorView.findText("Další strana dokladu").performClick()
        waitUntil { activity.viewModel().state.value?.message != null }
        assertTrue(activity.window.decorView.texts().any { it.startsWith("První ponechanou stránku označte") })
        assertEquals(0, batchArchive(context).load(batch.id).reviewedPageIds.size)
    }

    @Test
    fun helpIconOpensGestureHelp() {
        val activity = open(importedBatch(1).id)
        activity.window.decorView.findAll { it.contentDescription == "Nápověda ke gestům" }.single().performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ScannerGestureHelpActivity::class.java.name, started.component?.className)
        val help = Robolectric.buildActivity(ScannerGestureHelpActivity::class.java, started).setup().get()
        // The help screen must show 4 gesture rows, and its back button finishes it.
        assertEquals(4, help.window.decorView.findAll { it is GestureHelpRow }.size)
        help.window.decorView.findText("Zpět ke kontrole").performClick()
        assertTrue(help.isFinishing)
    }

    @Test
    fun missingBatchIdIsShown() {
        val activity = open(null)
        // No waitUntil: the message is already in the views when setup returns.
        assertTrue(activity.window.decorView.texts().contains("Chybí identifikace dávky."))
    }
}
