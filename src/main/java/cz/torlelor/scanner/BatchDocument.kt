package cz.torlelor.scanner

/**
 * One document of a batch: its pages in order.
 */
data class BatchDocument(val id: String, val pages: List<BatchPage>)
