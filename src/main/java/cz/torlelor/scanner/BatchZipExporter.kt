/*
 * Writes one batch as a ZIP: a folder named after the batch creation time and id, holding the page
 * images of the active documents followed by a manifest.json describing them. All pages are
 * verified through the archive before the ZIP stream is opened. Page files are then copied in
 * document and page order while the manifest is built alongside, and the manifest is written last.
 */
package cz.torlelor.scanner

import java.io.BufferedOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONObject

object BatchZipExporter {
    fun write(
        batch: ScanBatch,
        archive: BatchArchive,
        destination: OutputStream,
    ) {
        // The stamp uses the device's default time zone and minute precision, so two batches
        // created in the same minute differ only by id in the folder name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).also {
            it.timeZone = TimeZone.getDefault()
        }.format(Date(batch.createdAt))
        val root = "Torlelor-$stamp-${batch.id}/"
        val documents = JSONArray()

        // Verify every page before anything is written to the destination.
        val pages = batch.activeDocuments.flatMap { it.pages }
        pages.forEach(archive::verify)

        ZipOutputStream(BufferedOutputStream(destination)).use { zip ->
            batch.activeDocuments.forEachIndexed { documentIndex, document ->
                val documentNumber = documentIndex + 1
                val manifestPages = JSONArray()
                document.pages.forEachIndexed { pageIndex, page ->
                    val pageNumber = pageIndex + 1
                    val name = BatchArchive.filename(
                        document = documentNumber,
                        page = pageNumber,
                        totalDocuments = batch.activeDocuments.size,
                    )
                    val entry = ZipEntry(root + name).apply {
                        // Every entry carries the batch creation time, not the export time, so
                        // repeated exports of one batch get the same entry times.
                        time = batch.createdAt
                    }
                    zip.putNextEntry(entry)
                    page.file.inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()

                    // The manifest takes sha256 from the page object and bytes from the file's
                    // current length; neither is computed from the bytes just written.
                    manifestPages.put(
                        JSONObject()
                            .put("id", page.id)
                            .put("page", pageNumber)
                            .put("filename", name)
                            .put("sha256", page.sha256)
                            .put("bytes", page.file.length())
                            .put("width", page.width)
                            .put("height", page.height),
                    )
                }
                documents.put(
                    JSONObject()
                        .put("id", document.id)
                        .put("document", documentNumber)
                        .put("pages", manifestPages),
                )
            }

            val manifest = JSONObject()
                .put("version", 1)
                .put("batch_id", batch.id)
                .put("created_at", batch.createdAt)
                .put("sealed", batch.sealed)
                .put("documents", documents)
            val manifestEntry = ZipEntry(root + "manifest.json").apply {
                time = batch.createdAt
            }
            zip.putNextEntry(manifestEntry)
            // Pretty-printed with an indent of 2 and encoded as UTF-8; closing the ZipOutputStream
            // at the end of use also closes the destination stream.
            zip.write(manifest.toString(2).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
    }
}
