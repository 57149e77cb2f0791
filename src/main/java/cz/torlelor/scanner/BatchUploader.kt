/*
 * Uploads a scanned batch to a server in three kinds of POST request: one "begin" request with the
 * manifest JSON, one request for each page JPEG not yet acknowledged, and a final "complete"
 * request. Each reply is checked against the manifest before the next step. Page acknowledgements
 * are kept in an atomically written JSON file, so a later retry of the same manifest skips pages
 * that were already accepted. Batch completion is stored in private shared preferences, which
 * status, complete and forgetLocal read or clear.
 */
package cz.torlelor.scanner

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class BatchUploader(private val context: Context) {
    private val destination = "".removeSuffix("upload.php") + "batch.php"
    private val preferences = context.getSharedPreferences("batch-uploads", Context.MODE_PRIVATE)
    private val receiptFile = AtomicFile(File(context.filesDir, "batch-upload-receipts.json"))

    companion object {
        // These locks live in the companion object, so every instance in the process shares them.
        // TRANSFER_LOCK lets only one upload run at a time, and RECEIPTS_LOCK serializes
        // read-modify-write cycles on the receipt file.
        private val TRANSFER_LOCK = Any()
        private val RECEIPTS_LOCK = Any()
    }

    private fun readReceipts(): JSONObject =
        if (!receiptFile.baseFile.exists()) JSONObject()
        else {
            // A receipt file of 2 MiB or more is not parsed; instead require throws
            // IllegalArgumentException.
            require(receiptFile.baseFile.length() < 2_097_152L) { "Evidence přenosů vyžaduje kontrolu." }
            receiptFile.openRead().use { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }
        }

    @Throws(IOException::class)
    private fun persist(value: JSONObject) {
        // AtomicFile writes to a separate file and swaps it in on finishWrite, so readers see
        // either the old receipts or the new ones. On error, failWrite discards the partial write
        // before the exception is rethrown.
        val stream = receiptFile.startWrite()
        try {
            stream.write(value.toString().toByteArray(Charsets.UTF_8))
            receiptFile.finishWrite(stream)
        } catch (error: Exception) {
            receiptFile.failWrite(stream)
            throw error
        }
    }

    fun status(id: String): String =
        when {
            // The completion flag wins over any stored error text. With neither key set, the
            // default text is returned.
            preferences.getBoolean("complete:$id", false) -> "Celá dávka přijata na serveru"
            else -> preferences.getString("error:$id", null) ?: "Uloženo v telefonu"
        }

    fun complete(id: String): Boolean = preferences.getBoolean("complete:$id", false)

    @Throws(IOException::class)
    fun forgetLocal(id: String) {
        // commit writes synchronously and returns false on failure, and check turns that into
        // IllegalStateException before the receipts are touched.
        check(
            preferences.edit()
                .remove("complete:$id")
                .remove("error:$id")
                .commit()
        ) { "Místní stav přenosu nelze smazat." }
        updateReceipts { receipts ->
            receipts.keys().asSequence().toList()
                .filter { key -> key.startsWith("$destination:$id:") }
                .forEach { key -> receipts.remove(key) }
        }
    }

    @Throws(IOException::class)
    private fun updateReceipts(change: (JSONObject) -> Unit) = synchronized(RECEIPTS_LOCK) {
        val receipts = readReceipts()
        change(receipts)
        persist(receipts)
    }

    @Throws(BatchUploadStopped::class)
    fun upload(batch: ScanBatch, progress: (Int, Int) -> Unit) = synchronized(TRANSFER_LOCK) {
        batchOperations.withBatch(batch.id) {
            progress(0, batch.activePageCount)
            // No upload address is configured in this build.
            if (!"".startsWith("https://") || "".isBlank()) throw PermanentUploadFailure("Odesílání není nastavené.")
            val archive = batchArchive(context)
            val manifest = BatchTransferManifest(batch)
            // Every page is verified before the server is contacted at all, and it is verified
            // again just before it is sent.
            batch.activeDocuments.flatMap { it.pages }.forEach(archive::verify)
            var reply = request(
                "begin",
                batch.id,
                manifest.sha256,
                "application/json",
                manifest.json.toString().toByteArray(Charsets.UTF_8),
            )
            reply.validateBatchReply(manifest)
            // Receipt keys have the form prefix + page id and store the page's sha256. Because the
            // prefix includes the manifest hash, receipts from a different manifest for the same
            // batch are never reused.
            val receiptPrefix = "$destination:${batch.id}:${manifest.sha256}:"
            // If the begin reply already reports the batch complete, the page list is empty and
            // the flow goes straight to the complete request.
            val pages = batch.activeDocuments.flatMap { it.pages }.takeUnless { reply.optBoolean("complete") }.orEmpty()
            pages.forEachIndexed { index, page ->
                progress(index, pages.size)
                val receiptKey = "$receiptPrefix${page.id}"
                val completedReceipt = synchronized(RECEIPTS_LOCK) { readReceipts().optString(receiptKey) }
                // A page is sent unless its stored receipt equals its current sha256, so a page
                // whose file hash changed is sent again.
                if (completedReceipt != page.sha256) {
                    archive.verify(page)
                    reply = request(
                        "page",
                        batch.id,
                        manifest.sha256,
                        "image/jpeg",
                        file = page.file,
                        page = page,
                    )
                    val accepted = reply.optBoolean("received") &&
                        reply.optString("batch_id") == batch.id &&
                        reply.optString("manifest_sha256") == manifest.sha256 &&
                        reply.optString("scan_id") == page.id &&
                        reply.optInt("page") == 1 &&
                        reply.optString("sha256") == page.sha256 &&
                        reply.optLong("bytes") == page.file.length() &&
                        reply.optString("receipt_id").matches(Regex("[a-f0-9]{32}"))
                    // The require lambda throws IOException itself, so callers see IOException
                    // rather than IllegalArgumentException. The receipt is stored only after this
                    // check passes.
                    require(accepted) { throw IOException("Server nepotvrdil přesný JPG.") }
                    updateReceipts { receipts -> receipts.put(receiptKey, page.sha256) }
                }
                progress(index + 1, pages.size)
            }
            // The complete request has an empty body, so its fixed streaming length is 0.
            reply = request("complete", batch.id, manifest.sha256, "application/json", ByteArray(0))
            reply.validateBatchReply(manifest)
            val valid = reply.optBoolean("complete") &&
                reply.optString("receipt_id").matches(Regex("[a-f0-9]{32}"))
            require(valid) { throw IOException("Server zatím nepotvrdil celou dávku.") }
            // The batch is marked complete before its receipts are cleared. If the cleanup below
            // fails, the batch still reads as complete.
            check(
                preferences.edit()
                    .putBoolean("complete:${batch.id}", true)
                    .remove("error:${batch.id}")
                    .commit()
            ) { "Potvrzení dávky nelze uložit." }
            updateReceipts { receipts ->
                receipts.keys().asSequence().toList()
                    .filter { key -> key.startsWith(receiptPrefix) }
                    .forEach { key -> receipts.remove(key) }
            }
        }
    }

    @Throws(IOException::class)
    private fun JSONObject.validateBatchReply(manifest: BatchTransferManifest) {
        val matchesBatch = optString("batch_id") == manifest.batch.id &&
            optString("manifest_sha256") == manifest.sha256 &&
            optInt("pages") == manifest.batch.activePageCount &&
            optInt("documents") == manifest.batch.activeDocuments.size
        require(matchesBatch) { throw IOException("Server nepotvrdil přesné rozdělení dokladů a stran.") }
    }

    @Throws(IOException::class)
    private fun request(
        action: String,
        batchId: String,
        manifestSha256: String,
        contentType: String,
        bytes: ByteArray? = null,
        file: File? = null,
        page: BatchPage? = null,
    ): JSONObject {
        val connection = URL("$destination?action=$action").openConnection() as HttpURLConnection
        // The disconnect reference is handed to batchOperations, and the finally block below also
        // disconnects when the request finishes.
        return batchOperations.connection(batchId, connection::disconnect) {
            try {
                connection.requestMethod = "POST"
                // Redirects are not followed, so a 3xx status is treated as a failure and becomes
                // an IOException.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 20_000
                connection.readTimeout = 60_000
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer ")
                connection.setRequestProperty("Content-Type", contentType)
                connection.setRequestProperty("X-Batch-Id", batchId)
                connection.setRequestProperty("X-Manifest-SHA256", manifestSha256)
                if (page != null) {
                    connection.setRequestProperty("X-Page-Id", page.id)
                    connection.setRequestProperty("X-File-SHA256", page.sha256)
                }
                // The length comes from the file if one is given, otherwise from the byte array,
                // otherwise 0. It must match the bytes written below exactly.
                connection.setFixedLengthStreamingMode(file?.length() ?: bytes?.size?.toLong() ?: 0L)
                connection.outputStream.use { output ->
                    if (file == null) output.write(bytes ?: ByteArray(0)) else file.inputStream().use { it.copyTo(output) }
                }
                val status = connection.responseCode
                // Only 200 and 201 count as success.
                if (status !in listOf(200, 201)) {
                    val message = when (status) {
                        401, 403 -> "Testovací přístup není aktivní. Skeny zůstávají v telefonu."
                        409 -> "Server zjistil neúplnost nebo konflikt dávky. Skeny zůstávají v telefonu."
                        413 -> "Dávka nebo testovací schránka překročila limit. Skeny zůstávají v telefonu."
                        429 -> "Schránka je právě vytížená. Odeslání se zopakuje."
                        else -> "Server dávku zatím nepřijal (HTTP $status)."
                    }
                    // Statuses 400, 401, 403, 409, 413, 415 and 422 raise PermanentUploadFailure,
                    // and any other status raises IOException. For example, 429 and 500 give
                    // IOException, while 415 is permanent but uses the generic message.
                    if (status in listOf(400, 401, 403, 409, 413, 415, 422)) throw PermanentUploadFailure(message) else throw IOException(message)
                }
                val response = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val chunk = ByteArray(4096)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        // Replies larger than 64 KiB are rejected.
                        require(response.size() + read <= 65_536) { throw IOException("Neplatné potvrzení serveru.") }
                        response.write(chunk, 0, read)
                    }
                }
                // The collected bytes are decoded as UTF-8. org.json throws JSONException if the
                // text is not a JSON object.
                JSONObject(response.toByteArray().toString(Charsets.UTF_8))
            } finally {
                // This runs on success and on every failure path, including the status exceptions
                // above.
                connection.disconnect()
            }
        }
    }
}
