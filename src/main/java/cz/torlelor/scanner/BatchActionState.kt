/*
 * Derives which batch actions are allowed from the batch and its completion and transfer flags.
 */
package cz.torlelor.scanner

data class BatchActionState(
    val canEdit: Boolean,
    val canSend: Boolean,
    val canDelete: Boolean,
    val sent: Boolean,
    val needsReview: Boolean,
    val canAppend: Boolean,
    val canReview: Boolean,
) {
    companion object {
        fun from(
            batch: ScanBatch,
            complete: Boolean,
            transferring: Boolean,
        ): BatchActionState {
            // Review is needed whenever the count of reviewed page ids differs from the page
            // count, so an empty batch with no reviewed ids needs none.
            val needsReview = batch.reviewedPageIds.size != batch.pageCount
            // Locking blocks editing, appending and reviewing, but sending checks only completion
            // and transfer.
            val locked = batch.sealed || complete || transferring
            return BatchActionState(
                canEdit = !locked,
                canSend = !complete && !transferring && batch.activePageCount > 0 && !needsReview,
                canDelete = true,
                sent = complete,
                needsReview = needsReview,
                // Appending stops once the batch holds 702 pages
                canAppend = !locked && batch.pageCount < BatchArchive.MAX_BATCH_PAGES,
                canReview = !locked && batch.pageCount > 0,
            )
        }
    }
}
