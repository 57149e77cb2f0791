package cz.torlelor.scanner

import java.io.File

/**
 * One saved JPEG page of a single document; index is the 1-based page position.
 */
data class StoredPage(val index: Int, val file: File, val width: Int, val height: Int, val sha256: String)
