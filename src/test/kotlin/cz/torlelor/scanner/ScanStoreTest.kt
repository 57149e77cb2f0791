/*
 * Tests ScanStore directly, with no activity: saving JPEG Uris as one document, listing, verifying
 * and deleting it, refusing input that is not JPEG or has changed, and PilotUploader refusing to
 * send. store is a getter, so each use builds a new ScanStore, and list() must still see what an
 * earlier instance saved.
 */
package cz.torlelor.scanner

import android.net.Uri
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanStoreTest {
    private val store get() = ScanStore(context)

    private fun uris(vararg files: File) = files.map { Uri.fromFile(it) }

    @Test
    fun savesListsVerifiesAndDeletes() {
        val saved = store.save(uris(jpeg("a.jpg"), jpeg("b.jpg", 60, 80)), "BASE")
        assertEquals(listOf(saved), store.list())
        // The sizes are read from the saved images: 40×30 by default and 60×80 as passed.
        assertEquals(listOf(40 to 30, 60 to 80), saved.pages.map { it.width to it.height })
        saved.pages.forEach(store::verifyPage)
        store.delete(saved)
        assertEquals(emptyList<StoredDocument>(), store.list())
    }

    @Test
    fun refusesNonJpegAndChangedPages() {
        val text = File(context.cacheDir, "note.jpg").apply { writeText("not a picture") }
        // One bad page fails the whole save, and neither the list nor the scans folder keeps
        // anything from it.
        assertThrows(IOException::class.java) { store.save(uris(jpeg("a.jpg"), text), "FULL") }
        assertEquals(emptyList<StoredDocument>(), store.list())
        assertEquals(emptyList<String>(), File(context.filesDir, "scans").list()!!.toList())

        val page = store.save(uris(jpeg("c.jpg")), "FULL").pages.single()
        // One byte near the end of the stored file is changed, and verifyPage must detect it.
        page.file.writeBytes(page.file.readBytes().also { it[it.size - 3] = (it[it.size - 3] + 1).toByte() })
        val error = assertThrows(IOException::class.java) { store.verifyPage(page) }
        assertEquals("Obsah JPG se od uložení změnil. Odeslání bylo zastaveno.", error.message)
    }

    @Test
    fun pilotUploadStaysOffInThisBuild() {
        val document = store.save(uris(jpeg("d.jpg")), "BASE")
        val uploader = PilotUploader(context, store)
        assertEquals("Pouze v telefonu", uploader.status(document))
        val error = assertThrows(IOException::class.java) { uploader.upload(document) }
        assertEquals("Odesílání není v této verzi nastavené.", error.message)
    }
}
