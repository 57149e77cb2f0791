package cz.torlelor.scanner

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File

/**
 * One archive per canonical root path, shared across callers under the map's lock.
 */
private val batchArchives = mutableMapOf<String, BatchArchive>()

fun batchArchive(context: Context): BatchArchive = synchronized(batchArchives) {
    val root = File(context.filesDir, "batches").canonicalFile
    batchArchives.getOrPut(root.path) {
        // Reads only the image header, without decoding pixels; anything but JPEG is rejected.
        BatchArchive(root, inspect = { file ->
            BitmapFactory.Options()
                .apply { inJustDecodeBounds = true }
                .also { BitmapFactory.decodeFile(file.absolutePath, it) }
                .let {
                    require(it.outMimeType == "image/jpeg") { "Soubor není JPG." }
                    it.outWidth to it.outHeight
                }
        })
    }
}
