/*
 * Drives the swipe review of a batch one page at a time. Each user action checks the current
 * LiveData state and then hands one archive operation to a single background thread. The resulting
 * batch picks the next page to show, and that page is verified and decoded off the main thread.
 * The outcome is posted back to the main thread as a fresh state. Only one operation runs at a
 * time. After onCleared, late results are thrown away.
 */
package cz.torlelor.scanner

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.concurrent.Executors

internal class BatchSwipeReviewViewModel(application: Application) : AndroidViewModel(application) {
    private val archive = batchArchive(application)
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    val state = MutableLiveData(BatchSwipeReviewState())
    @Volatile private var closed = false
    /**
     * Read and written only on the main thread: in submit and inside main.post.
     */
    private var taskRunning = false

    fun refresh(batchId: String) = submit(batchId) { archive.load(batchId) }

    fun review(batchId: String, newDocument: Boolean) {
        val current = state.value ?: return
        if (current.busy || current.error) return
        val batch = current.batch ?: return
        // Every page is already reviewed, so there is no page left to swipe.
        if (batch.reviewedPageIds.size == batch.pageCount) return
        val page = current.page ?: return
        // True once any kept (non-excluded) page is reviewed. Until then the only allowed choice
        // is to start a new document.
        val firstReviewed = batch.reviewedPageIds.any { it !in batch.excludedPageIds }
        if (!newDocument && !firstReviewed) {
            state.value = current.copy(
                message = "První ponechanou stránku označte jako První strana dokladu. Přejeďte doprava nebo použijte stejnojmenné tlačítko."
            )
            return
        }
        submit(batchId) { archive.reviewPage(batchId, page.id, newDocument) }
    }

    fun exclude(batchId: String) {
        val current = state.value ?: return
        if (current.busy || current.error) return
        if (current.batch?.sealed == true) return
        if (current.batch?.reviewedPageIds?.size == current.batch?.pageCount) return
        val page = current.page ?: return
        if (page.id in (current.batch?.excludedPageIds ?: emptyList())) return
        submit(batchId) { archive.excludePage(batchId, page.id) }
    }

    fun undo(batchId: String) {
        val current = state.value ?: return
        // Undo needs at least one reviewed page to step back from.
        if (current.busy || current.error || current.batch?.reviewedPageIds.isNullOrEmpty()) return
        submit(batchId) { archive.undoReview(batchId) }
    }

    private fun submit(batchId: String, operation: () -> ScanBatch) {
        val current = state.value ?: BatchSwipeReviewState()
        // Calls made while an operation runs are dropped, not queued.
        if (taskRunning || closed) return
        taskRunning = true
        state.value = current.copy(busy = true, error = false, message = "Ukládám volbu…")
        io.execute {
            val result = runCatching {
                val batch = operation()
                val pages = batch.documents.flatMap { it.pages }
                // The next page is at the index equal to the number of reviewed pages. With 5
                // pages and 2 reviewed it is the third page. With all 5 reviewed, getOrNull
                // returns null and the last page is shown.
                val page = pages.getOrNull(batch.reviewedPageIds.size) ?: pages.lastOrNull()
                page?.let { archive.verify(it) }
                val bitmap = page?.let { decodePreview(it.file) }
                // A page whose preview cannot be decoded is treated as a failed operation.
                check(page == null || bitmap != null) { "Náhled stránky nelze otevřít." }
                BatchSwipeReviewState(batch = batch, page = page, bitmap = bitmap, busy = false)
            }
            main.post {
                taskRunning = false
                // The view model was cleared while the task ran, so the decoded bitmap is freed
                // instead of published.
                if (closed) {
                    result.getOrNull()?.bitmap?.recycle()
                    return@post
                }
                // On failure the previous batch and page stay, but error blocks review, exclude
                // and undo until refresh succeeds.
                state.value = result.getOrElse {
                    current.copy(
                        busy = false,
                        error = true,
                        message = "Kontrolu dávky se nepodařilo uložit nebo načíst. Zkuste ji znovu načíst."
                    )
                }
            }
        }
    }

    private fun decodePreview(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A bounds-only decode that gives no positive size means the file is not a readable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Halve the sample size until the preview fits both the side and pixel-count limits.
        var sample = 1
        // Example: a 4000×3000 image exceeds 1600 at sample 1 and 2 (2000 wide). At sample 4 it
        // gives 1000×750, which is 750,000 pixels, so sample is 4.
        while (bounds.outWidth / sample > 1_600 || bounds.outHeight / sample > 1_600 ||
            (bounds.outWidth.toLong() / sample) * (bounds.outHeight.toLong() / sample) > 4_000_000L
        ) sample *= 2
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
            inSampleSize = sample
            // RGB_565 stores two bytes per pixel and has no alpha channel.
            inPreferredConfig = Bitmap.Config.RGB_565
        })
    }

    fun explainWait() {
        val current = state.value ?: return
        state.value = current.copy(message = "Počkejte prosím, až se volba bezpečně uloží.")
    }

    fun invalidBatch() {
        state.value = BatchSwipeReviewState(
            busy = false,
            error = true,
            message = "Chybí identifikace dávky."
        )
    }

    override fun onCleared() {
        // Set before the executor shuts down so already posted results see it and discard their
        // bitmaps.
        closed = true
        io.shutdown()
        super.onCleared()
    }
}
