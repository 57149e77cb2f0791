/*
 * Immutable snapshot of capture progress for the UI; the defaults describe the initial busy state.
 */
package cz.torlelor.scanner

internal data class GoogleBatchCaptureState(
    val busy: Boolean = true,
    val message: String = "Připravuji plný skener dokumentů…",
    val canRetry: Boolean = false,
    val completed: Boolean = false,
    val batchId: String? = null,
)
