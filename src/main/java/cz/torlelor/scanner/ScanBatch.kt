/*
 * Models a batch of scanned documents in which single pages can be excluded; page counts and the
 * list of documents still in use are computed from the excluded page ids on every access.
 */
package cz.torlelor.scanner

data class ScanBatch(
    val id: String,
    val createdAt: Long,
    val documents: List<BatchDocument>,
    val sealed: Boolean,
    val importedSessions: List<String> = emptyList(),
    val reviewedPageIds: List<String> = emptyList(),
    val excludedPageIds: List<String> = emptyList()
) {
    val pageCount: Int get() = documents.sumOf { it.pages.size }
    val activeDocuments: List<BatchDocument>
        get() {
            val excluded = excludedPageIds.toHashSet()
            return documents.mapNotNull { document ->
                val pages = document.pages.filterNot { it.id in excluded }
                // A document whose pages are all excluded is dropped. For example, pages a and b
                // with a excluded keep only b.
                pages.takeIf { it.isNotEmpty() }?.let { document.copy(pages = it) }
            }
        }
    val activePageCount: Int get() = pageCount - excludedPageIds.size
}
