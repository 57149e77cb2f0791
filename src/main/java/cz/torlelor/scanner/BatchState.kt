/*
 * Batch list screen state: batches, loading flag and optional message.
 */
package cz.torlelor.scanner

data class BatchState(
    val batches: List<ScanBatch> = emptyList(),
    val isLoading: Boolean = false,
    val message: String? = null
)
