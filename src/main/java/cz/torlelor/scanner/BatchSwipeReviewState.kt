/*
 * Swipe review screen state: current batch, page, decoded preview and busy/error status.
 */
package cz.torlelor.scanner

import android.graphics.Bitmap

internal data class BatchSwipeReviewState(
    val batch: ScanBatch? = null,
    val page: BatchPage? = null,
    val bitmap: Bitmap? = null,
    val busy: Boolean = true,
    val error: Boolean = false,
    val message: String? = null
)
