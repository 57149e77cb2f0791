/*
 * An image file of a batch page with its hash and pixel size.
 */
package cz.torlelor.scanner

import java.io.File

data class BatchPage(val id: String, val file: File, val sha256: String, val width: Int, val height: Int)
