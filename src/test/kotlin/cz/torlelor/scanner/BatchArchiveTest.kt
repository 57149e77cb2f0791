/*
 * Robolectric tests of the batch archive. They cover importing scanner sessions and appending
 * them; the review rules for starting, continuing, excluding and undoing pages and for sealing;
 * deleting a batch locally; the zip export with its manifest and integrity check; and the transfer
 * digest. pages builds distinct JPEG files and supplies them as stream factories, and the helpers
 * ids, active and reviewed turn batches into plain lists of page ids for comparison.
 */
package cz.torlelor.scanner

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchArchiveTest {
    /**
     * A getter that calls batchArchive(context) on each access instead of holding one instance
     * across a test.
     */
    private val archive get() = batchArchive(context)

    /**
     * Each page gets a random file name and a colour raised by its index from 0x204060, so the
     * pages of one call differ in content. Each is supplied as a lambda that opens a new stream.
     */
    private fun pages(count: Int): List<() -> InputStream> =
        List(count) { jpeg("scan-${UUID.randomUUID()}.jpg", rgb = 0x204060 + it) }.map { file -> { file.inputStream() } }

    /**
     * All page ids in document order, including excluded pages.
     */
    private fun ScanBatch.ids() = documents.flatMap { it.pages }.map { it.id }

    /**
     * The page ids of each active document, so excluded pages are left out.
     */
    private fun ScanBatch.active() = activeDocuments.map { document -> document.pages.map { it.id } }

    @Test
    fun sessionIsImportedOnceAndPagesAppend() {
        val session = UUID.randomUUID().toString()
        val created = archive.importNewSession(session, pages(2))
        // Importing the same session id twice returns the same batch, without adding pages. A new
        // session id adds its page after the existing two, keeping their ids first.
        assertEquals(created, archive.importNewSession(session, pages(2)))
        val appended = archive.importSession(created.id, UUID.randomUUID().toString(), pages(1))
        assertEquals(3, appended.pageCount)
        assertEquals(listOf(created.id), archive.list().map { it.id })
        assertEquals(created.ids(), appended.ids().take(2))
    }

    @Test
    fun reviewRulesJoinExcludeUndoAndSeal() {
        val batch = importedBatch(4)
        val ids = batch.ids()
        // The first page cannot be a continuation, and the second page cannot be reviewed before
        // the first.
        assertThrows(IllegalArgumentException::class.java) { archive.reviewPage(batch.id, ids[0], false) }
        assertThrows(IllegalArgumentException::class.java) { archive.reviewPage(batch.id, ids[1], true) }
        archive.reviewPage(batch.id, ids[0], true)
        archive.excludePage(batch.id, ids[1])
        // The continuation joins the last kept document across the excluded page.
        assertEquals(listOf(listOf(ids[0], ids[2]), listOf(ids[3])), archive.reviewPage(batch.id, ids[2], false).active())
        // Sealing is rejected while ids[3] is still unreviewed.
        assertThrows(IllegalArgumentException::class.java) { archive.seal(batch.id) }
        val undone = archive.undoReview(batch.id)
        // Undo removes only the last review, of ids[2]. The excluded ids[1] stays among the
        // reviewed pages, and ids[2] falls back to a document of its own.
        assertEquals(listOf(ids[0], ids[1]), undone.reviewedPageIds)
        assertEquals(listOf(listOf(ids[0]), listOf(ids[2]), listOf(ids[3])), undone.active())
        archive.reviewPage(batch.id, ids[2], true)
        assertEquals(listOf(listOf(ids[0]), listOf(ids[2], ids[3])), archive.reviewPage(batch.id, ids[3], false).active())
        val sealed = archive.seal(batch.id)
        assertEquals(listOf(ids[1]), sealed.excludedPageIds)
        // A sealed batch accepts neither an undo nor a new session.
        assertThrows(IllegalStateException::class.java) { archive.undoReview(batch.id) }
        assertThrows(IllegalStateException::class.java) { archive.importSession(batch.id, UUID.randomUUID().toString(), pages(1)) }
    }

    @Test
    fun excludedFirstPageStillNeedsNewDocument() {
        val batch = importedBatch(2)
        val ids = batch.ids()
        archive.excludePage(batch.id, ids[0])
        // An excluded first page does not start a document, so the next page must start one, and
        // the exclusion still counts as reviewed.
        assertThrows(IllegalArgumentException::class.java) { archive.reviewPage(batch.id, ids[1], false) }
        assertEquals(listOf(ids[0], ids[1]), archive.reviewPage(batch.id, ids[1], true).reviewedPageIds)
    }

    @Test
    fun deleteLocalRemovesBatchDirectory() {
        val batch = importedBatch(1)
        archive.deleteLocal(batch.id)
        assertEquals(emptyList<ScanBatch>(), archive.list())
        assertFalse(File(context.filesDir, "batches/${batch.id}").exists())
    }

    /**
     * The resulting layout: documents [ids[0], ids[1]] and [ids[3]], with ids[2] excluded.
     */
    private fun reviewed(): ScanBatch {
        val batch = importedBatch(4)
        val ids = batch.ids()
        archive.reviewPage(batch.id, ids[0], true)
        archive.reviewPage(batch.id, ids[1], false)
        archive.excludePage(batch.id, ids[2])
        return archive.reviewPage(batch.id, ids[3], true)
    }

    @Test
    fun zipHoldsActivePagesAndManifest() {
        val batch = reviewed()
        val output = ByteArrayOutputStream()
        BatchZipExporter.write(batch, archive, output)
        val entries = mutableMapOf<String, ByteArray>()
        ZipInputStream(output.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name.substringAfter('/')] = zip.readBytes() }
        }
        // Entry names are read after their first folder. The excluded page is absent, documents
        // are numbered 0001 and 0002, pages within a document are 0A and 0B, and the manifest
        // comes last.
        assertEquals(listOf("0001_0A.jpg", "0001_0B.jpg", "0002_0A.jpg", "manifest.json"), entries.keys.toList())
        val files = batch.activeDocuments.flatMap { it.pages }.map { it.file.readBytes().toList() }
        assertEquals(files, entries.values.take(3).map { it.toList() })
        val manifest = JSONObject(String(entries.getValue("manifest.json")))
        assertEquals(batch.id, manifest.getString("batch_id"))
        assertEquals(2, manifest.getJSONArray("documents").length())
        assertEquals("0001_0B.jpg", manifest.getJSONArray("documents").getJSONObject(0).getJSONArray("pages").getJSONObject(1).getString("filename"))
    }

    @Test
    fun zipOfChangedPageFailsBeforeWriting() {
        val batch = reviewed()
        val file = batch.documents[0].pages[0].file
        // Changes one byte near the end of the first page file, so the file no longer matches what
        // was stored. The export must throw before writing even one byte.
        file.writeBytes(file.readBytes().also { it[it.size - 3] = (it[it.size - 3] + 1).toByte() })
        val output = ByteArrayOutputStream()
        assertThrows(java.io.IOException::class.java) { BatchZipExporter.write(batch, archive, output) }
        assertEquals(0, output.size())
    }

    @Test
    fun transferDigestIsStableAndFollowsPageOrder() {
        val sealed = archive.seal(reviewed().id)
        // The digest is the same for the sealed batch and for the batch loaded again. Reversing
        // the pages of one document changes it, and an unsealed batch is rejected.
        assertEquals(BatchTransferManifest(sealed).sha256, BatchTransferManifest(archive.load(sealed.id)).sha256)
        val first = sealed.documents[0]
        val swapped = sealed.copy(documents = listOf(first.copy(pages = first.pages.reversed())) + sealed.documents.drop(1))
        assertNotEquals(BatchTransferManifest(sealed).sha256, BatchTransferManifest(swapped).sha256)
        assertThrows(IllegalArgumentException::class.java) { BatchTransferManifest(reviewed()) }
    }
}
