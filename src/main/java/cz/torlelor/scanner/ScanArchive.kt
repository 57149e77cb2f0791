/*
 * Stores each scanned document as a directory under root named by a random UUID, holding numbered
 * JPEG pages and a manifest.json with each page's size, dimensions and SHA-256 digest. save
 * streams pages into a hidden staging directory and checks size limits, the JPEG signature and the
 * dimensions reported by inspect. It then writes the manifest and renames the staging directory
 * into place. The private read method validates a directory against its manifest, and save, list,
 * verifyPage and delete all rely on it. The public methods are synchronized on the archive
 * instance.
 */
package cz.torlelor.scanner

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Validated archive of captured JPEG pages. */
class ScanArchive(
    private val root: File,
    private val inspect: (File) -> Pair<Int, Int>,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    // Each input is a factory, opened once in page order and closed after copying. Any exception
    // removes the staging directory and is rethrown. The total cap means at most six pages can
    // reach the 25 MiB page limit, since 6 × 25 = 150 MiB.
    @Synchronized fun save(inputs: List<() -> InputStream>, mode: String): StoredDocument {
        require(inputs.size in 1..MAX_PAGES) { "Doklad musí mít 1 až 20 stran." }
        require(mode in MODES) { "Neznámý režim skeneru." }
        if (!root.isDirectory && !root.mkdirs()) throw IOException("Úložiště skenů nelze připravit.")
        val id = UUID.randomUUID().toString()
        val staging = File(root, ".staging-$id")
        if (!staging.mkdir()) throw IOException("Dočasný sken nelze vytvořit.")
        try {
            val pages = JSONArray()
            var total = 0L
            inputs.forEachIndexed { index, input ->
                var bytes = 0L
                // Index 0 gives "page-001.jpg", so the names sort in page order.
                val filename = PAGE.format(Locale.ROOT, index + 1)
                val file = File(staging, filename)
                input().use { source ->
                    FileOutputStream(file).use { target ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = source.read(buffer)
                            if (read < 0) break
                            bytes += read; total += read
                            // The check runs before the write, so a file on disk never exceeds
                            // either limit, even when a chunk crosses it.
                            if (bytes > MAX_PAGE_BYTES || total > MAX_DOCUMENT_BYTES)
                                throw IOException("Sken je příliš velký. Rozdělte jej na méně stran.")
                            target.write(buffer, 0, read)
                        }
                        // Flushes page data to storage before it is checked and before the rename
                        // makes it visible.
                        target.fd.sync()
                    }
                }
                // A page shorter than three bytes fails here, before the signature comparison.
                val signature = FileInputStream(file).use { check ->
                    ByteArray(3).also { if (check.read(it) != it.size) throw IOException("Prázdná nebo poškozená JPG stránka.") }
                }
                // FF D8 FF is the JPEG start-of-image marker followed by the next marker's prefix.
                if (signature[0] != 0xFF.toByte() || signature[1] != 0xD8.toByte() || signature[2] != 0xFF.toByte())
                    throw IOException("Skener nevrátil platný JPG obrázek.")
                val (width, height) = inspect(file)
                // Long arithmetic avoids Int overflow, because 50,000 × 50,000 is 2.5 billion. A
                // 20,000 × 10,000 page, exactly 200 million pixels, passes. A 20,000 × 10,001 page
                // fails.
                if (width !in 1..50_000 || height !in 1..50_000 || width.toLong() * height > 200_000_000)
                    throw IOException("JPG obrázek nelze bezpečně otevřít.")
                pages.put(JSONObject().put("index", index + 1).put("filename", filename)
                    .put("width", width).put("height", height).put("bytes", file.length())
                    .put("sha256", digest(file)))
            }
            // createdAt comes from the injected clock, and list sorts documents by it, newest
            // first.
            val manifest = JSONObject().put("version", 1).put("id", id).put("createdAt", now())
                .put("mode", mode).put("pages", pages)
            FileOutputStream(File(staging, MANIFEST)).use { output ->
                output.write(manifest.toString(2).toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            val final = File(root, id)
            // The exists check keeps save from replacing or merging into a directory that already
            // uses this id.
            if (final.exists() || !staging.renameTo(final)) throw IOException("Doklad se nepodařilo trvale uložit.")
            // Returns the document in the same validated form that list produces.
            return read(final)
        } catch (e: Exception) {
            // Deletes recursively only when staging really is a direct child of root.
            if (staging.canonicalFile.parentFile == root.canonicalFile) staging.deleteRecursively()
            throw e
        }
    }

    // Staging directories do not match ID, so they are skipped. However, a UUID-named directory
    // that fails validation makes the whole call throw.
    @Synchronized fun list(): List<StoredDocument> =
        (root.listFiles() ?: emptyArray()).filter { it.isDirectory && it.name.matches(ID) }
            .map(::read).sortedByDescending { it.createdAt }

    // read only checks the format of sha256, so this method rehashes the file to catch content
    // that changed after save.
    @Synchronized fun verifyPage(page: StoredPage) {
        val directory = page.file.canonicalFile.parentFile ?: throw IOException("Neplatná cesta stránky skenu.")
        val current = read(directory).pages.singleOrNull { it.index == page.index
            && it.file.canonicalFile == page.file.canonicalFile && it.sha256 == page.sha256 }
            ?: throw IOException("Stránka nepatří tomuto skenu.")
        if (digest(current.file) != current.sha256) throw IOException("Obsah JPG se od uložení změnil. Odeslání bylo zastaveno.")
    }

    // The document is refused unless a fresh read equals the given one, so a document that changed
    // since it was opened is not deleted.
    @Synchronized fun delete(document: StoredDocument) {
        if (!document.id.matches(ID)) throw IOException("Neplatný identifikátor skenu.")
        val directory = File(root, document.id)
        if (read(directory) != document || directory.canonicalFile.parentFile != root.canonicalFile)
            throw IOException("Sken se od otevření změnil.")
        if (!directory.deleteRecursively()) throw IOException("Sken se nepodařilo odstranit.")
    }

    private fun read(directory: File): StoredDocument {
        // Canonical paths resolve symlinks, so a directory that points outside root is rejected.
        if (directory.canonicalFile.parentFile != root.canonicalFile || !directory.name.matches(ID))
            throw IOException("Neplatná cesta uloženého skenu.")
        val manifestFile = File(directory, MANIFEST)
        // The 64 KiB cap bounds how much text is parsed.
        if (!manifestFile.isFile || manifestFile.length() > 64 * 1024 || manifestFile.canonicalFile.parentFile != directory.canonicalFile)
            throw IOException("Metadata skenu chybí nebo jsou poškozená.")
        val manifest = JSONObject(manifestFile.readText(Charsets.UTF_8))
        if (manifest.getInt("version") != 1 || manifest.getString("id") != directory.name
            || manifest.getString("mode") !in MODES || manifest.getLong("createdAt") < 0)
            throw IOException("Neplatná metadata skenu.")
        val array = manifest.getJSONArray("pages")
        if (array.length() !in 1..MAX_PAGES) throw IOException("Neplatný počet stránek skenu.")
        val pages = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val position = index + 1
            val filename = PAGE.format(Locale.ROOT, position)
            // File names come from the page position, not from the manifest, so a manifest entry
            // cannot point at another file.
            val file = File(directory, filename)
            if (item.getInt("index") != position || item.getString("filename") != filename
                || !file.isFile || file.canonicalFile.parentFile != directory.canonicalFile
                || file.length() !in 1..MAX_PAGE_BYTES || file.length() != item.getLong("bytes")
                || !item.getString("sha256").matches(Regex("[0-9a-f]{64}")))
                throw IOException("JPG stránka skenu chybí nebo se změnila.")
            val width = item.getInt("width")
            val height = item.getInt("height")
            if (width !in 1..50_000 || height !in 1..50_000 || height.toLong() * width > 200_000_000)
                throw IOException("Neplatné rozměry stránky.")
            StoredPage(position, file, width, height, item.getString("sha256"))
        }
        // Pages each under 25 MiB could still exceed the document cap, so the total is checked
        // again.
        if (pages.sumOf { it.file.length() } > MAX_DOCUMENT_BYTES)
            throw IOException("Doklad překračuje limit velikosti.")
        return StoredDocument(directory.name, manifest.getLong("createdAt"), manifest.getString("mode"), pages)
    }

    companion object {
        const val MAX_PAGES = 20
        const val MAX_PAGE_BYTES = 25L * 1024L * 1024L
        const val MAX_DOCUMENT_BYTES = 150L * 1024L * 1024L
        val MODES = setOf("FULL", "BASE_WITH_FILTER", "BASE")
        private const val MANIFEST = "manifest.json"
        private const val PAGE = "page-%03d.jpg"
        private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        /**
         * Produces 64 lowercase hex characters, which matches the pattern that read requires.
         */
        fun digest(file: File): String {
            val sha = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    sha.update(buffer, 0, read)
                }
            }
            return sha.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
