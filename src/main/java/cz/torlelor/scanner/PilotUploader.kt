/*
 * Uploads scanned JPEG pages one HTTP POST at a time and keeps a JSON file of per-page receipts,
 * so a later call can skip pages the server already confirmed. upload reads the receipts, sends
 * each page that has no matching receipt, checks the server's JSON echo, and then rewrites the
 * receipt file. status reads the same receipts to summarise how many pages of a document were
 * accepted. The public methods and the receipt reader lock on the instance, so reading and
 * rewriting the receipt file does not interleave within one uploader.
 */
package cz.torlelor.scanner

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class PilotUploader(context: Context, private val scans: ScanStore) {
    private val receiptFile = AtomicFile(File(context.filesDir, "upload-receipts.json"))
    // Endpoint and token are empty in this build, so uploading stays disabled.
    private val destination = ""
    /**
     * Hex SHA-256 of the destination, two lowercase digits per byte, giving 64 characters;
     * receipts are keyed by it, so receipts from one endpoint never count for another.
     */
    private val destinationId = MessageDigest.getInstance("SHA-256")
        .digest(destination.toByteArray())
        .joinToString("") { "%02x".format(it) }

    val configured: Boolean get() = destination.startsWith("https://") && "".isNotBlank()

    @Synchronized
    private fun receipts(): JSONObject {
        if (!receiptFile.baseFile.exists()) return JSONObject()
        // Receipts over 1,048,576 bytes are rejected instead of being parsed.
        if (receiptFile.baseFile.length() > 1_048_576) throw IOException("Potvrzení odeslání jsou poškozená.")
        return receiptFile.openRead().use { JSONObject(String(it.readBytes())) }
    }

    /**
     * For example, the key is the destination hash, then document id "abc", then page index 3,
     * joined by colons.
     */
    private fun key(document: StoredDocument, page: StoredPage) =
        "$destinationId:${document.id}:${page.index}"

    @Synchronized
    fun status(document: StoredDocument): String {
        if (!configured) return "Pouze v telefonu"
        val saved = receipts()
        // A page counts only if its stored hash equals its current hash, so a rescanned page with
        // new content counts as not sent.
        val uploaded = document.pages.count { page -> saved.optJSONObject(key(document, page))?.optString("sha256") == page.sha256 }
        // A document with no pages gives 0 and takes the first branch.
        return when (uploaded) {
            0 -> "Uloženo v telefonu"
            document.pages.size -> "Přijato v testovací schránce"
            else -> "Odesláno $uploaded z ${document.pages.size} stran"
        }
    }

    @Synchronized
    fun upload(document: StoredDocument) {
        if (!configured) throw IOException("Odesílání není v této verzi nastavené.")
        val saved = receipts()
        document.pages.forEach { page ->
            scans.verifyPage(page)
            val key = key(document, page)
            val stored = saved.optJSONObject(key)
            // Pages with a matching receipt are skipped, so a retry after a failure resumes where
            // it stopped.
            val alreadyReceived = stored?.optString("sha256") == page.sha256
            if (!alreadyReceived) {
                val connection = URL(destination).openConnection() as HttpURLConnection
                try {
                    connection.apply {
                        requestMethod = "POST"
                        // A 3xx reply is not followed, so it falls through to the status check as
                        // an error.
                        instanceFollowRedirects = false
                        connectTimeout = 20_000
                        readTimeout = 60_000
                        doOutput = true
                        // The body is streamed with this declared length, so the file must not
                        // change size between this call and the copy below.
                        setFixedLengthStreamingMode(page.file.length())
                        setRequestProperty("Content-Type", "image/jpeg")
                        setRequestProperty("Authorization", "Bearer ")
                        setRequestProperty("X-Scan-Id", document.id)
                        setRequestProperty("X-Scan-Page", page.index.toString())
                        setRequestProperty("X-File-SHA256", page.sha256)
                        setRequestProperty("Accept", "application/json")
                    }
                    connection.outputStream.use { output -> page.file.inputStream().use { it.copyTo(output) } }
                    val status = connection.responseCode
                    if (status !in listOf(200, 201)) {
                        val message = when (status) {
                            401, 403 -> "Testovací přístup vypršel nebo byl vypnutý. Vyžádejte si novou testovací verzi aplikace."
                            409 -> "Server již zná jiné JPG se stejným označením. Doklad ponecháváme v telefonu."
                            413 -> "Testovací schránka je plná nebo je JPG příliš velký. Doklad zůstává v telefonu."
                            429 -> "Odesíláte příliš rychle. Zkuste odeslání za chvíli znovu."
                            else -> "Server nyní soubor nepřijal (HTTP $status). Zkuste odeslání znovu."
                        }
                        throw IOException(message)
                    }
                    // The reply is capped at 65,536 bytes before parsing.
                    val responseBytes = connection.inputStream.use { readBytesLimited(it, 65_536) }
                    val response = JSONObject(String(responseBytes))
                    val receiptId = response.optString("receipt_id")
                    // The server must echo the exact document, page, hash and byte count, and the
                    // receipt id must be exactly 32 lowercase hex characters.
                    val confirmed = response.optBoolean("received") &&
                        response.optString("scan_id") == document.id &&
                        response.optInt("page") == page.index &&
                        response.optString("sha256") == page.sha256 &&
                        response.optLong("bytes") == page.file.length() &&
                        Regex("[a-f0-9]{32}").matches(receiptId)
                    if (!confirmed) {
                        throw IOException("Server nepotvrdil přesný odeslaný JPG. Bezpečné opakování je možné.")
                    }
                    // The whole receipt map is rewritten after every page, so a failure on a later
                    // page keeps this page's receipt.
                    saved.put(key, JSONObject().put("sha256", page.sha256).put("receipt_id", receiptId))
                    val output = receiptFile.startWrite()
                    try {
                        output.write(saved.toString().toByteArray())
                        receiptFile.finishWrite(output)
                    } catch (error: Exception) {
                        // On failure, the previous receipt file stays in place.
                        receiptFile.failWrite(output)
                        throw error
                    }
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    /**
     * Reads in 4 KiB chunks until end of stream; with a limit of 65,536, a running total of 65,000
     * followed by a 4,096-byte read gives 69,096 and throws, while exactly 65,536 bytes is
     * allowed.
     */
    private fun readBytesLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val bytes = input.read(buffer)
            if (bytes < 0) return output.toByteArray()
            if (output.size() + bytes > limit) throw IOException("Neplatné potvrzení serveru.")
            output.write(buffer, 0, bytes)
        }
    }
}
