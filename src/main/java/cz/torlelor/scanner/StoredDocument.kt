/*
 * Holds one saved document: its id, creation time, mode and pages.
 */
package cz.torlelor.scanner

data class StoredDocument(
    val id: String,
    val createdAt: Long,
    val mode: String,
    val pages: List<StoredPage>
)
