package cz.torlelor.scanner

/**
 * Defaults describe an idle, empty list with no message.
 */
internal data class BatchState(
    val batches: List<ScanBatch> = emptyList(),
    val loading: Boolean = false,
    val message: String? = null
)
