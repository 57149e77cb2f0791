/*
 * Adapts ScanArchive to Android by storing scans in the app's files directory under "scans". Each
 * content URI becomes a stream factory that is opened only when the archive asks for it.
 */
package cz.torlelor.scanner

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream

class ScanStore(context: Context) {
    private val context = context.applicationContext
    /**
     * Only the image header is decoded, so width and height are read without allocating pixels.
     */
    private val archive = ScanArchive(File(context.filesDir, "scans"), inspect = { file ->
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        bounds.outWidth to bounds.outHeight
    })

    /**
     * A null stream from the content resolver becomes an IOException, which the caller can show as
     * a message.
     */
    fun save(uris: List<Uri>, mode: String): StoredDocument =
        archive.save(
            uris.map { uri -> { context.contentResolver.openInputStream(uri) ?: throw IOException("JPG ze skeneru nelze přečíst.") } },
            mode
        )

    fun list(): List<StoredDocument> = archive.list()

    fun delete(document: StoredDocument) = archive.delete(document)

    fun verifyPage(page: StoredPage) = archive.verifyPage(page)
}
