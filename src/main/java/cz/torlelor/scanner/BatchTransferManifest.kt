/*
 * Builds a JSON description of a sealed batch's pages, plus a SHA-256 fingerprint over a matching
 * canonical text. Both come from one loop in init, so the JSON and the hash cover the same
 * documents, page order, sizes and dimensions. Page numbers are 1-based positions within each
 * document.
 */
package cz.torlelor.scanner

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BatchTransferManifest(val batch: ScanBatch) {
    val json: JSONObject
    val sha256: String

    init {
        // Throws IllegalArgumentException when the batch is unsealed or has no active documents,
        // so no manifest exists for a half-finished batch.
        require(batch.sealed && batch.activeDocuments.isNotEmpty()) { "Nejdříve dokončete dávku." }
        // The canonical text is a fixed header and the batch id, then each document id followed by
        // one pipe-separated line per page.
        val canonical = StringBuilder("torlelor-batch-v1\n").append(batch.id).append('\n')
        val documents = JSONArray()
        for (document in batch.activeDocuments) {
            canonical.append(document.id).append('\n')
            val pages = JSONArray()
            document.pages.forEachIndexed { index, page ->
                val number = index + 1
                // The size is read from disk when the manifest is built, so it reflects the file
                // at that moment.
                val bytes = page.file.length()
                canonical
                    .append(page.id)
                    .append('|')
                    .append(number)
                    .append('|')
                    .append(page.sha256)
                    .append('|')
                    .append(bytes)
                    .append('|')
                    .append(page.width)
                    .append('|')
                    .append(page.height)
                    .append('\n')
                pages.put(
                    JSONObject()
                        .put("id", page.id)
                        .put("page", number)
                        .put("sha256", page.sha256)
                        .put("bytes", bytes)
                        .put("width", page.width)
                        .put("height", page.height),
                )
            }
            documents.put(JSONObject().put("id", document.id).put("pages", pages))
        }
        json = JSONObject().put("version", 1).put("batch_id", batch.id).put("documents", documents)
        // Produces lowercase hex with two digits per byte, 64 characters in all.
        sha256 = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toString().toByteArray())
            .joinToString("") { "%02x".format(Locale.ROOT, it) }
    }
}
