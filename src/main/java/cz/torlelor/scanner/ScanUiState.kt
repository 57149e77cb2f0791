/*
 * Immutable snapshot of the screen; serverStates maps each document id to the uploader's status
 * string.
 */
package cz.torlelor.scanner

data class ScanUiState(
    val documents: List<StoredDocument> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
    val serverStates: Map<String, String> = emptyMap(),
    val serverConfigured: Boolean = false
)
