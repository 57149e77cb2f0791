/*
 * Stores scan batches on disk, one directory per batch under root, holding JPEG page files and a
 * JSON manifest that groups the pages into documents and records which sessions, reviews and
 * exclusions have been applied. A batch is created in a staging directory and renamed into place,
 * filled by importing sessions, reviewed page by page in order, and then sealed, after which
 * editing methods refuse to change it. Every public method is synchronized on the instance and
 * reads the batch through readRecovering, which restores the manifest from its pending or backup
 * copy after an interrupted swap. Every manifest change goes through replaceManifest, which checks
 * the new state with validateBatch before writing it.
 */
package cz.torlelor.scanner

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The inspect function must return a file's width and height as (first, second); now supplies the
 * creation time and can be replaced with a fixed clock.
 */
class BatchArchive(
    private val root: File,
    private val inspect: (File) -> Pair<Int, Int>,
    private val now: () -> Long = System::currentTimeMillis
) {
    @Synchronized
    fun create(): ScanBatch {
        ensureRoot()

        var id: String
        var directory: File

        // Draws random UUIDs until none names an existing directory, so a new batch never reuses
        // an existing id.
        do {
            id = UUID.randomUUID().toString()
            directory = File(root, id)
        } while (directory.exists())

        // The staging name starts with a dot and so never matches idPattern, which keeps list()
        // from showing a half-created batch.
        val staging = File(root, stagingPrefix + id)

        // mkdir also fails when a staging directory with this name is already present, so an
        // unrelated directory is never reused.
        if (!staging.mkdir()) {
            throw IOException("Dávku nelze vytvořit.")
        }

        return try {
            val batch = ScanBatch(id, now(), emptyList(), sealed = false)

            writeInitial(staging, batch)

            // The target is checked again right before the rename, so a directory that appeared
            // after the loop is never overwritten; the batch becomes visible only once its
            // manifest is complete.
            if (directory.exists() || !staging.renameTo(directory)) {
                throw IOException("Dávku nelze trvale uložit.")
            }

            batch
        } catch (error: Exception) {
            // Cleanup deletes only a direct child of root with the expected staging name, so a
            // resolved path elsewhere is never removed recursively.
            if (
                staging.canonicalFile.parentFile == root.canonicalFile &&
                staging.name == stagingPrefix + id
            ) {
                staging.deleteRecursively()
            }

            throw error
        }
    }

    @Synchronized
    fun list(): List<ScanBatch> {
        // A root that does not exist yet simply means there are no batches; a root that exists but
        // is a plain file is an error.
        if (!root.exists()) {
            return emptyList()
        }

        if (!root.isDirectory) {
            throw IOException("Úložiště dávek není adresář.")
        }

        // Only entries named exactly like a UUID are read, so staging and deleted directories are
        // skipped. One unreadable batch makes the whole call throw. Batches without pages are
        // offered to discardEmptyDraft, which deletes unsealed ones with nothing but manifest
        // files. Any it keeps stay in the result. Sorting is newest first, with equal times
        // ordered by id descending.
        return (root.listFiles() ?: emptyArray())
            .filter { entry -> entry.isDirectory && idPattern.matches(entry.name) }
            .map(::readRecovering)
            .filterNot { batch ->
                batch.pageCount == 0 && discardEmptyDraft(batch.id)
            }
            .sortedWith(
                compareByDescending<ScanBatch> { batch -> batch.createdAt }
                    .thenByDescending { batch -> batch.id }
            )
    }

    @Synchronized
    fun load(id: String): ScanBatch {
        // Reading through readRecovering means that loading can also repair the manifest files on
        // disk.
        return readRecovering(resolveBatch(id))
    }

    @Synchronized
    fun discardEmptyDraft(id: String): Boolean {
        val directory = resolveBatch(id)
        val batch = readRecovering(directory)

        // Only an unsealed batch with no pages counts as an empty draft.
        if (batch.sealed || batch.pageCount != 0) {
            return false
        }

        val entries = directory.listFiles()
            ?: throw IOException("Obsah dávky nelze načíst.")

        // Any file other than the three manifest files, such as a leftover .part file, keeps the
        // batch, and the method reports false without deleting.
        if (entries.any { entry -> entry.name !in setOf(manifestName, pendingName, backupName) }) {
            return false
        }

        deleteLocal(id)
        return true
    }

    @Synchronized
    fun importNewSession(
        sessionId: String,
        inputs: List<() -> InputStream>
    ): ScanBatch {
        if (!idPattern.matches(sessionId)) {
            throw IllegalArgumentException("Neplatná identifikace skenovací relace.")
        }

        require(inputs.size in 1..MAX_GOOGLE_SESSION_PAGES) {
            "Skenovací relace musí mít 1 až $MAX_GOOGLE_SESSION_PAGES stran."
        }

        // Importing is idempotent per session: when one listed batch already records the session,
        // it is returned without opening any input. Calling list() here may also delete empty
        // drafts.
        val assigned = list().filter { batch -> batch.importedSessions.contains(sessionId) }

        if (assigned.size > 1) {
            throw IllegalStateException("Skenovací relace je přiřazená více dávkám; je potřeba zkontrolovat úložiště.")
        }

        // Returns from importNewSession itself with the batch that already holds the session.
        assigned.singleOrNull()?.let { return it }

        val batch = create()

        return try {
            importSession(batch.id, sessionId, inputs)
        } catch (error: Exception) {
            // A failed import leaves a fresh batch with no pages, which is removed. Errors while
            // discarding are swallowed so the caller sees the original error.
            runCatching { discardEmptyDraft(batch.id) }
            throw error
        }
    }

    @Synchronized
    fun deleteLocal(id: String) {
        val directory = resolveBatch(id)
        // Reading the manifest first makes deletion fail for a directory whose manifest cannot be
        // read or restored.
        readRecovering(directory)
        val root = root.canonicalFile

        // The canonical path must equal root/id, so a symlinked batch directory that resolves
        // elsewhere is refused.
        if (directory.canonicalFile != File(root, id).absoluteFile) {
            throw IllegalArgumentException("Neplatná cesta dávky.")
        }

        val entries = directory.listFiles()
            ?: throw IOException("Obsah dávky nelze načíst.")

        // Every entry must be a regular file that resolves to its own name inside the batch
        // directory; subdirectories and symlinks stop the deletion before anything is renamed.
        if (entries.any { entry ->
                !entry.isFile ||
                    entry.canonicalFile != File(directory.canonicalFile, entry.name).absoluteFile
            }
        ) {
            throw IllegalArgumentException("Dávka obsahuje neočekávanou cestu; mazání bylo zastaveno.")
        }

        // The batch is first renamed to a dot-prefixed name so it leaves list() at once. If some
        // deletions fail, the remains stay hidden under that name.
        val removing = File(root, deletedPrefix + id)

        if (removing.canonicalFile.parentFile != root || removing.exists()) {
            throw IllegalArgumentException("Mazání dávky nelze připravit.")
        }

        if (!directory.renameTo(removing)) {
            throw IOException("Dávku nelze odstranit z přehledu.")
        }

        // delete() is called before the && so every file is attempted even after an earlier
        // failure; complete only records whether all of them succeeded.
        val removed = entries.fold(true) { complete, entry ->
            File(removing, entry.name).delete() && complete
        }

        if (!removed || !removing.delete()) {
            throw IOException("Dávka byla vyřazena z přehledu, ale část souborů se nepodařilo smazat.")
        }
    }

    @Synchronized
    fun importSession(
        batchId: String,
        sessionId: String,
        inputs: List<() -> InputStream>
    ): ScanBatch {
        if (!idPattern.matches(sessionId)) {
            throw IllegalArgumentException("Neplatná identifikace skenovací relace.")
        }

        val directory = resolveBatch(batchId)
        val current = readRecovering(directory)

        // A session already recorded returns the current batch before the input count or the
        // sealed state is checked, so a repeated call on a sealed batch still succeeds.
        if (current.importedSessions.contains(sessionId)) {
            return current
        }

        require(inputs.size in 1..MAX_GOOGLE_SESSION_PAGES) {
            "Skenovací relace musí mít 1 až $MAX_GOOGLE_SESSION_PAGES stran."
        }
        editable(current)

        // Example: a batch with 650 pages accepts at most 52 more, because 650 + 52 = 702 =
        // MAX_BATCH_PAGES.
        if (current.pageCount + inputs.size > MAX_BATCH_PAGES) {
            throw IllegalArgumentException("Dávka dosáhla limitu stran.")
        }

        if (current.importedSessions.size >= MAX_BATCH_PAGES) {
            throw IllegalArgumentException("Dávka dosáhla limitu skenovacích relací.")
        }

        // Existing page ids and the bytes already on disk form the baseline for the collision
        // check and the batch size limit in the loop below.
        val pageIds = current.documents.flatMap { it.pages }.mapTo(hashSetOf()) { it.id }
        var bytes = current.documents.flatMap { it.pages }.sumOf { page -> page.file.length() }

        val drafts = mutableListOf<ImportDraft>()
        val promoted = mutableListOf<File>()
        val temporaryFiles = mutableListOf<File>()

        try {
            // The first pass only copies and validates into temporary files. Page ids come from
            // the session and the 1-based position, so retrying the same session gives the same
            // ids and file names.
            inputs.forEachIndexed { index, input ->
                val pageId = deterministicId(
                    pageNamespace,
                    sessionId,
                    index + 1
                )

                if (pageId in pageIds) {
                    throw IOException("Identifikace importované stránky je již použitá.")
                }

                // The dot-prefixed temporary name is removed first in case an earlier attempt left
                // it behind, and it is recorded for cleanup before any data is written.
                val temporary = File(directory, ".$pageId.session.part")
                temporary.delete()
                temporaryFiles += temporary

                // The running total is passed so the batch limit counts pages already copied from
                // this session, not just earlier sessions.
                copyBounded(input, temporary, bytes)
                validateJpeg(temporary)

                val size = inspect(temporary)
                validateDimensions(size.first, size.second)

                val page = BatchPage(
                    id = pageId,
                    file = File(directory, "$pageId.jpg"),
                    sha256 = digest(temporary),
                    width = size.first,
                    height = size.second
                )

                drafts += ImportDraft(
                    temporary = temporary,
                    page = page,
                    documentId = deterministicId(
                        documentNamespace,
                        sessionId,
                        index + 1
                    )
                )

                // The total grows only after a page passes every check, so a rejected page never
                // counts toward the limit.
                bytes += temporary.length()
            }

            // The second pass moves pages into place. A final file that already exists, from an
            // import whose manifest was never written, is accepted only when its length, SHA-256
            // and dimensions equal the new copy. It is then kept without being added to promoted,
            // so a later failure does not delete it.
            drafts.forEach { draft ->
                if (draft.page.file.exists()) {
                    val existing = draft.page.file

                    if (
                        !existing.isFile ||
                        existing.canonicalFile.parentFile != directory.canonicalFile
                    ) {
                        throw IOException("Dřívější nedokončený import má neplatnou cestu.")
                    }

                    val dimensions = inspect(existing)

                    if (
                        existing.length() != draft.temporary.length() ||
                        digest(existing) != draft.page.sha256 ||
                        dimensions.first != draft.page.width ||
                        dimensions.second != draft.page.height
                    ) {
                        throw IOException("Dřívější nedokončený import obsahuje jiná data.")
                    }

                    draft.temporary.delete()
                    return@forEach
                }

                if (!draft.temporary.renameTo(draft.page.file)) {
                    throw IOException("Stránku relace nelze trvale uložit.")
                }

                promoted += draft.page.file
            }

            // Each imported page starts as its own one-page document, with a document id derived
            // the same way as its page id; review later joins pages into multi-page documents.
            val added = drafts.map { draft ->
                BatchDocument(
                    id = draft.documentId,
                    pages = listOf(draft.page)
                )
            }

            val updated = current.copy(
                documents = current.documents + added,
                importedSessions = current.importedSessions + sessionId
            )

            // The manifest is written last. Until this succeeds the promoted page files exist, but
            // no manifest refers to them.
            replaceManifest(directory, updated)

            return updated
        } catch (error: Exception) {
            // On failure, temporary files and pages promoted in this call are deleted;
            // pre-existing matching pages stay.
            temporaryFiles.forEach(File::delete)
            promoted.forEach(File::delete)
            throw error
        }
    }

    @Synchronized
    fun reviewPage(
        batchId: String,
        pageId: String,
        newDocument: Boolean
    ): ScanBatch {
        validId(pageId)
        val directory = resolveBatch(batchId)
        val current = readRecovering(directory)

        editable(current)

        // Review follows the flattened page order, and reviewedPageIds is always a prefix of it,
        // so the page to review next is order[reviewedPageIds.size].
        val order = current.documents.flatMap { it.pages }

        if (current.reviewedPageIds.size >= order.size) {
            throw IllegalArgumentException("Všechny strany už byly zkontrolované.")
        }

        if (order[current.reviewedPageIds.size].id != pageId) {
            throw IllegalArgumentException("Strany je nutné kontrolovat v původním pořadí.")
        }

        // all() is true for an empty list, so the first page must start a new document. Example:
        // reviewed [p1] with p1 excluded means p2 also cannot be joined.
        if (
            !newDocument &&
            current.reviewedPageIds.all { it in current.excludedPageIds }
        ) {
            throw IllegalArgumentException("První ponechanou stránku označte jako První strana dokladu.")
        }

        // The page is first split into its own document; it then either stays separate as the
        // start of a document or is merged into the nearest earlier document that holds a kept
        // page.
        val isolated = isolatePage(current.documents, pageId)

        val documents = if (newDocument) {
            isolated
        } else {
            // After isolation the page is alone in its document, so this finds the single-page
            // document that holds it.
            val position = isolated.indexOfFirst { document ->
                document.pages.singleOrNull()?.id == pageId
            }

            joinRetainedPrevious(
                documents = isolated,
                index = position,
                excluded = current.excludedPageIds.toHashSet()
            )
        }

        val reviewed = current.copy(
            documents = documents,
            reviewedPageIds = current.reviewedPageIds + pageId
        )

        replaceManifest(directory, reviewed)
        return reviewed
    }

    @Synchronized
    fun excludePage(
        batchId: String,
        pageId: String
    ): ScanBatch {
        validId(pageId)
        val directory = resolveBatch(batchId)
        val current = readRecovering(directory)

        editable(current)

        val order = current.documents.flatMap { it.pages }

        // getOrNull yields null once every page is reviewed, so the check also rejects excluding
        // after the last page.
        if (order.getOrNull(current.reviewedPageIds.size)?.id != pageId) {
            throw IllegalArgumentException("Vyřadit lze jen právě kontrolovanou stranu.")
        }

        // An excluded page is isolated and recorded as both reviewed and excluded, which keeps
        // excludedPageIds a subset of reviewedPageIds as validateBatch requires.
        val excluded = current.copy(
            documents = isolatePage(current.documents, pageId),
            reviewedPageIds = current.reviewedPageIds + pageId,
            excludedPageIds = current.excludedPageIds + pageId
        )

        replaceManifest(directory, excluded)
        return excluded
    }

    @Synchronized
    fun undoReview(batchId: String): ScanBatch {
        val directory = resolveBatch(batchId)
        val current = readRecovering(directory)

        editable(current)

        if (current.reviewedPageIds.isEmpty()) {
            throw IllegalArgumentException("Není žádná volba k vrácení.")
        }

        // Only the most recent choice can be undone, which keeps reviewedPageIds a prefix of the
        // page order.
        val pageId = current.reviewedPageIds.last()

        // Isolating the page undoes a join made when it was reviewed. Example: document [p1, p2,
        // p3] with p3 undone becomes [p1, p2] and [p3], and p1 and p2 stay joined.
        val restored = current.copy(
            documents = isolatePage(current.documents, pageId),
            reviewedPageIds = current.reviewedPageIds.dropLast(1),
            excludedPageIds = current.excludedPageIds.filterNot { it == pageId }
        )

        replaceManifest(directory, restored)
        return restored
    }

    @Synchronized
    fun seal(id: String): ScanBatch {
        val directory = resolveBatch(id)
        val current = readRecovering(directory)

        editable(current)

        // A batch whose pages are all excluded cannot be sealed; validateBatch enforces the same
        // rule when reading a sealed batch.
        if (current.activePageCount <= 0) {
            throw IllegalArgumentException("Dávku bez ponechaných stran nelze odeslat.")
        }

        if (current.reviewedPageIds.size != current.pageCount) {
            throw IllegalArgumentException("Před odesláním zkontrolujte všechny strany dávky.")
        }

        val sealed = current.copy(sealed = true)
        replaceManifest(directory, sealed)
        return sealed
    }

    @Synchronized
    fun verify(page: BatchPage) {
        validId(page.id)

        // Canonical paths are compared, so a page path that goes through a symlink or dot segments
        // must still resolve to root/batchId/pageId.jpg.
        val file = page.file.canonicalFile
        val directory = file.parentFile
            ?: throw IOException("Neplatná cesta stránky.")

        val ownedPath = idPattern.matches(directory.name) &&
            directory.parentFile == root.canonicalFile &&
            file.name == "${page.id}.jpg"

        if (!ownedPath) {
            throw IOException("Stránka nepatří úložišti dávek.")
        }

        // The page must occur exactly once in the stored manifest, and the passed object must
        // equal the stored one before the file's size and SHA-256 are checked again.
        val current = readRecovering(directory)
            .documents
            .flatMap(BatchDocument::pages)
            .singleOrNull { candidate -> candidate.id == page.id }
            ?: throw IOException("Stránka není součástí dávky.")

        if (
            current != page ||
            current.file.length() !in 1..MAX_PAGE_BYTES ||
            digest(current.file) != current.sha256
        ) {
            throw IOException("Obsah stránky se od uložení změnil.")
        }
    }

    private fun ensureRoot() {
        if (!root.isDirectory && !root.mkdirs()) {
            throw IOException("Úložiště dávek nelze připravit.")
        }
    }

    private fun resolveBatch(id: String): File {
        validId(id)
        ensureRoot()

        val directory = File(root, id)

        // A malformed id raises IllegalArgumentException from validId, while a missing directory,
        // or one that does not resolve directly under root, raises IOException.
        if (!directory.isDirectory || !directory.ownedDirectory()) {
            throw IOException("Dávka neexistuje.")
        }

        return directory
    }

    private fun validId(id: String) {
        require(idPattern.matches(id)) {
            "Neplatný identifikátor."
        }
    }

    private fun File.ownedDirectory(): Boolean {
        // The canonical parent must be root, so a UUID-named symlink that points outside root does
        // not count as a batch.
        return idPattern.matches(name) && canonicalFile.parentFile == root.canonicalFile
    }

    private fun editable(batch: ScanBatch) {
        // check() throws IllegalStateException, unlike the IllegalArgumentException used for bad
        // requests.
        check(!batch.sealed) {
            "Uzavřenou dávku nelze měnit."
        }
    }

    /**
     * Name-based UUID of "namespace:sessionId:position", e.g.
     * "torlelor-google-session-page-v1:<session>:3" for the third page. The same input always
     * gives the same lowercase UUID, which matches the id pattern.
     */
    private fun deterministicId(
        namespace: String,
        sessionId: String,
        position: Int
    ): String {
        val source = "$namespace:$sessionId:$position"
            .toByteArray(Charsets.UTF_8)

        return UUID.nameUUIDFromBytes(source).toString()
    }

    private fun isolatePage(
        documents: List<BatchDocument>,
        pageId: String
    ): List<BatchDocument> {
        var documentIndex = -1
        var pageIndex = -1

        documents.forEachIndexed { currentDocumentIndex, document ->
            val currentPageIndex = document.pages.indexOfFirst { page ->
                page.id == pageId
            }

            // Only the first document that contains the page is used, even if a later one also
            // lists the same id.
            if (documentIndex < 0 && currentPageIndex >= 0) {
                documentIndex = currentDocumentIndex
                pageIndex = currentPageIndex
            }
        }

        require(documentIndex >= 0) {
            "Stránka v dávce neexistuje."
        }

        val source = documents[documentIndex]

        // A page that is already alone leaves the list unchanged, so calling this again does
        // nothing.
        if (source.pages.size == 1) {
            return documents
        }

        // Split the document into the pages before, the page itself and the pages after it.
        val replacement = buildList {
            // Example: isolating c in document X = [a, b, c, d] gives X = [a, b], a new document
            // [c] with an id from the review namespace and c, and [d] with an id from the trailing
            // namespace and c.
            if (pageIndex > 0) {
                add(
                    source.copy(
                        pages = source.pages.take(pageIndex)
                    )
                )
            }

            add(
                BatchDocument(
                    id = deterministicId(
                        reviewDocumentNamespace,
                        pageId,
                        1
                    ),
                    pages = listOf(source.pages[pageIndex])
                )
            )

            if (pageIndex + 1 < source.pages.size) {
                add(
                    BatchDocument(
                        id = deterministicId(
                            reviewTrailingNamespace,
                            pageId,
                            1
                        ),
                        pages = source.pages.drop(pageIndex + 1)
                    )
                )
            }
        }

        // The replacement takes the original document's place, so the page order across the batch
        // does not change.
        return documents.take(documentIndex) +
            replacement +
            documents.drop(documentIndex + 1)
    }

    private fun joinRetainedPrevious(
        documents: List<BatchDocument>,
        index: Int,
        excluded: Set<String>
    ): List<BatchDocument> {
        require(index in documents.indices) {
            "Doklad neexistuje."
        }

        // Searches backwards for the nearest document that has a kept page; documents with only
        // excluded pages are passed over.
        val previous = (index - 1 downTo 0).firstOrNull { candidate ->
            documents[candidate].pages.any { page ->
                page.id !in excluded
            }
        } ?: throw IllegalArgumentException("Strana nemá předchozí ponechaný doklad.")

        // All documents from the found one through the page's own document are merged. Example:
        // [A: p1], [B: p2 excluded], [C: p3], index 2, gives A = [p1, p2, p3], so the excluded p2
        // stays inside A.
        val merged = documents
            .subList(previous, index + 1)
            .flatMap(BatchDocument::pages)

        if (merged.size > MAX_PAGES) {
            throw IllegalArgumentException(
                "Spojený doklad by překročil limit stran."
            )
        }

        // The merged document keeps the earlier document's id, and the documents it absorbed
        // disappear.
        return documents.take(previous) +
            documents[previous].copy(pages = merged) +
            documents.drop(index + 1)
    }

    private fun copyBounded(
        input: () -> InputStream,
        target: File,
        existingBytes: Long
    ) {
        input().use { source ->
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(64 * 1024)
                var copied = 0L

                while (true) {
                    val read = source.read(buffer)

                    if (read < 0) {
                        break
                    }

                    // A zero-length read is not the end of the stream; only a negative value ends
                    // the loop.
                    if (read == 0) {
                        continue
                    }

                    copied += read
                    val batchBytes = existingBytes + copied

                    // Limits are checked before the write, so the chunk that crosses a limit is
                    // never written. Example: with 419,000,000 existing bytes, a 500,000-byte scan
                    // fails because the total passes 419,430,400.
                    if (
                        copied > MAX_PAGE_BYTES ||
                        batchBytes > MAX_BATCH_BYTES
                    ) {
                        throw IOException("Sken překračuje povolenou velikost.")
                    }

                    output.write(buffer, 0, read)
                }

                // Syncing puts the bytes on storage before the file is renamed into place, so a
                // crash cannot leave a page file that has a name but no data.
                output.fd.sync()
            }
        }
    }

    private fun validateJpeg(file: File) {
        // A file shorter than three bytes fails here before the header is compared.
        val header = file.inputStream().use { input ->
            ByteArray(3).also { bytes ->
                if (input.read(bytes) != bytes.size) {
                    throw IOException("Prázdná nebo poškozená JPG stránka.")
                }
            }
        }

        // A JPEG stream starts with the 0xFF 0xD8 start-of-image marker, and the byte after it
        // opens the next marker with 0xFF.
        if (header[0] != 0xff.toByte() || header[1] != 0xd8.toByte() || header[2] != 0xff.toByte()) {
            throw IOException("Skener nevrátil platný JPG obrázek.")
        }
    }

    private fun validateDimensions(
        width: Int,
        height: Int
    ) {
        // The product is computed in Long because 50,000 × 50,000 = 2.5 billion would overflow
        // Int. Example: 50,000 × 4,000 = 200,000,000 is allowed, and 50,000 × 4,001 is rejected.
        if (
            width !in 1..maxDimension ||
            height !in 1..maxDimension ||
            width.toLong() * height.toLong() > maxPixels
        ) {
            throw IOException("JPG obrázek nelze bezpečně otevřít.")
        }
    }

    private fun writeInitial(
        directory: File,
        batch: ScanBatch
    ) {
        // Writes directly to manifest.json, because the staging directory is not visible to list()
        // until it is renamed.
        writeSynced(
            file = File(directory, manifestName),
            contents = encode(batch)
        )
    }

    // Writes the next manifest first, keeps the previous one as a backup and then swaps it in.
    private fun replaceManifest(
        directory: File,
        batch: ScanBatch
    ) {
        // The new state is checked before anything is written, so an invalid batch never reaches
        // disk.
        validateBatch(batch, directory)

        val current = File(directory, manifestName)
        val pending = File(directory, pendingName)
        val backup = File(directory, backupName)

        // A stale pending file left by an earlier failure is removed before the new one is
        // written.
        pending.delete()
        writeSynced(pending, encode(batch))

        if (backup.exists() && !backup.delete()) {
            pending.delete()
            throw IOException("Zálohu metadat nelze obnovit.")
        }

        // Between this rename and the next one there is no manifest.json; readRecovering then
        // takes the pending file, which already holds the new state.
        if (!current.renameTo(backup)) {
            pending.delete()
            throw IOException("Původní metadata nelze bezpečně zazálohovat.")
        }

        if (!pending.renameTo(current)) {
            // If the new manifest cannot be moved into place, the previous manifest is moved back
            // from the backup.
            backup.renameTo(current)
            pending.delete()
            throw IOException("Nová metadata nelze trvale uložit.")
        }
    }

    private fun writeSynced(
        file: File,
        contents: ByteArray
    ) {
        FileOutputStream(file).use { output ->
            output.write(contents)
            // Syncing before close makes sure the contents are on storage before the file is
            // renamed.
            output.fd.sync()
        }
    }

    private fun encode(batch: ScanBatch): ByteArray {
        val documents = JSONArray()

        batch.documents.forEach { document ->
            val pages = JSONArray()

            document.pages.forEach { page ->
                pages.put(
                    JSONObject()
                        .put("id", page.id)
                        .put("filename", page.file.name)
                        .put("bytes", page.file.length())
                        .put("sha256", page.sha256)
                        .put("width", page.width)
                        .put("height", page.height)
                )
            }

            documents.put(
                JSONObject()
                    .put("id", document.id)
                    .put("pages", pages)
            )
        }

        return JSONObject()
            .put("version", currentVersion)
            .put("id", batch.id)
            .put("createdAt", batch.createdAt)
            .put("sealed", batch.sealed)
            .put("importedSessions", JSONArray(batch.importedSessions))
            .put("reviewedPageIds", JSONArray(batch.reviewedPageIds))
            .put("excludedPageIds", JSONArray(batch.excludedPageIds))
            .put("documents", documents)
            .toString(2)
            .toByteArray(Charsets.UTF_8)
    }

    private fun readRecovering(directory: File): ScanBatch {
        if (!directory.ownedDirectory()) {
            throw IOException("Neplatná cesta dávky.")
        }

        val current = File(directory, manifestName)
        val pending = File(directory, pendingName)
        val backup = File(directory, backupName)

        // An existing manifest.json is used as it is: if it fails to parse, the error propagates
        // and the pending and backup files are not tried. A successful read deletes any leftover
        // pending file.
        if (current.exists()) {
            return readManifest(current, directory).also {
                pending.delete()
            }
        }

        // With no current manifest, a readable pending file means a swap was interrupted after the
        // backup rename, so pending already holds the newest state and is renamed into place.
        tryRead(pending, directory)?.let { batch ->
            if (current.exists() && !current.delete()) {
                throw IOException("Poškozená metadata nelze obnovit.")
            }

            if (!pending.renameTo(current)) {
                throw IOException("Metadata po přerušení nelze obnovit.")
            }

            return batch
        }

        val recovered = tryRead(backup, directory)
            ?: throw IOException("Metadata dávky chybí nebo jsou poškozená.")

        if (current.exists() && !current.delete()) {
            throw IOException("Poškozená metadata nelze nahradit.")
        }

        // The backup is copied rather than renamed, so it stays available; the copy is synced and
        // then renamed to take the place of the manifest.
        backup.copyTo(pending, overwrite = true)
        FileOutputStream(pending, true).use { output -> output.fd.sync() }

        if (!pending.renameTo(current)) {
            throw IOException("Záložní metadata nelze obnovit.")
        }

        return recovered
    }

    private fun tryRead(
        file: File,
        directory: File
    ): ScanBatch? {
        return try {
            // Every parse or validation failure, including JSON errors and
            // IllegalArgumentException from require, turns into null.
            readManifest(file, directory)
        } catch (_: Exception) {
            null
        }
    }

    private fun readManifest(
        file: File,
        directory: File
    ): ScanBatch {
        // The 4 MiB limit is checked before reading, so an oversized manifest is never loaded into
        // memory.
        if (
            !file.isFile ||
            file.length() !in 1..maxManifestBytes ||
            file.canonicalFile.parentFile != directory.canonicalFile
        ) {
            throw IOException("Neplatný manifest dávky.")
        }

        val root = try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (error: Exception) {
            throw IOException("Manifest dávky nelze přečíst.", error)
        }

        val version = root.getInt("version")

        // Manifests from a newer format, or ones whose stored id differs from the directory name,
        // are rejected.
        if (version !in 1..currentVersion || root.getString("id") != directory.name) {
            throw IOException("Manifest nepatří této dávce.")
        }

        val createdAt = root.getLong("createdAt")

        if (createdAt < 0) {
            throw IOException("Neplatný čas vytvoření dávky.")
        }

        val array = root.getJSONArray("documents")
        val documentIds = hashSetOf<String>()
        val pageIds = hashSetOf<String>()
        var totalBytes = 0L

        val documents = buildList {
            for (documentIndex in 0 until array.length()) {
                val item = array.getJSONObject(documentIndex)
                val documentId = item.getString("id")

                // Document ids must be UUIDs and unique; add() returns false for a duplicate.
                if (!idPattern.matches(documentId) || !documentIds.add(documentId)) {
                    throw IOException("Neplatný identifikátor dokladu.")
                }

                val pagesArray = item.getJSONArray("pages")

                if (pagesArray.length() !in 1..MAX_PAGES) {
                    throw IOException("Neplatný počet stran dokladu.")
                }

                val pages = buildList {
                    for (pageIndex in 0 until pagesArray.length()) {
                        val pageItem = pagesArray.getJSONObject(pageIndex)
                        val pageId = pageItem.getString("id")
                        val filename = pageItem.getString("filename")

                        // Page ids must be unique across the whole batch, and each file name must
                        // be exactly the page id plus ".jpg".
                        if (
                            !idPattern.matches(pageId) ||
                            !pageIds.add(pageId) ||
                            filename != "$pageId.jpg"
                        ) {
                            throw IOException("Neplatná identita stránky.")
                        }

                        val pageFile = File(directory, filename)
                        val bytes = pageItem.getLong("bytes")

                        // Only the file length is compared with the manifest here; the SHA-256 is
                        // checked again only by verify.
                        if (
                            !pageFile.isFile ||
                            pageFile.canonicalFile.parentFile != directory.canonicalFile ||
                            bytes !in 1..MAX_PAGE_BYTES ||
                            pageFile.length() != bytes
                        ) {
                            throw IOException("Soubor stránky chybí nebo se změnil.")
                        }

                        // The running total stops reading as soon as the stored pages exceed
                        // MAX_BATCH_BYTES, even if later pages are small.
                        totalBytes += bytes

                        if (totalBytes > MAX_BATCH_BYTES) {
                            throw IOException("Dávka překračuje limit velikosti.")
                        }

                        val sha256 = pageItem.getString("sha256")

                        if (!sha256.matches(sha256Pattern)) {
                            throw IOException("Neplatný kontrolní součet stránky.")
                        }

                        val width = pageItem.getInt("width")
                        val height = pageItem.getInt("height")

                        validateDimensions(width, height)

                        add(
                            BatchPage(
                                id = pageId,
                                file = pageFile,
                                sha256 = sha256,
                                width = width,
                                height = height
                            )
                        )
                    }
                }

                add(
                    BatchDocument(
                        id = documentId,
                        pages = pages
                    )
                )
            }
        }

        val importedSessions = root.optJSONArray("importedSessions")
            ?.let { array ->
                List(array.length()) { index ->
                    array.getString(index)
                }
            }
            ?: emptyList()

        val sessionPages = documents.flatMap(BatchDocument::pages)

        // Version 1 manifests without review data count a sealed batch as fully reviewed.
        val reviewedPageIds =
            if (!root.has("reviewedPageIds") && version == 1) {
                // For version 1 without review data, a sealed batch counts every page as reviewed,
                // and an unsealed one counts none.
                if (root.getBoolean("sealed")) {
                    sessionPages.map(BatchPage::id)
                } else {
                    emptyList()
                }
            } else {
                val array = root.getJSONArray("reviewedPageIds")

                List(array.length()) { index ->
                    array.getString(index)
                }
            }

        // Version 2 requires the excluded list, and getJSONArray throws if it is missing; version
        // 1 may omit it but may not have entries in it.
        val excludedArray =
            if (version >= 2) {
                root.getJSONArray("excludedPageIds")
            } else {
                root.optJSONArray("excludedPageIds")
            }

        require(version >= 2 || excludedArray == null || excludedArray.length() == 0) {
            "Starý formát nemůže obsahovat vyřazené strany."
        }

        val excludedPageIds =
            if (excludedArray == null) {
                emptyList()
            } else {
                List(excludedArray.length()) { index ->
                    excludedArray.getString(index)
                }
            }

        return ScanBatch(
            id = directory.name,
            createdAt = createdAt,
            documents = documents,
            sealed = root.getBoolean("sealed"),
            importedSessions = importedSessions,
            reviewedPageIds = reviewedPageIds,
            excludedPageIds = excludedPageIds
        ).also { batch ->
            validateBatch(batch, directory)
        }
    }

    private fun validateBatch(
        batch: ScanBatch,
        directory: File
    ) {
        // Runs after reading and before every write, so the rules below hold for any batch that
        // reaches disk.
        if (
            batch.id != directory.name ||
            !idPattern.matches(batch.id) ||
            batch.createdAt < 0 ||
            batch.pageCount > MAX_BATCH_PAGES
        ) {
            throw IOException("Neplatná dávka.")
        }

        batch.documents.forEach { document ->
            if (
                document.pages.isEmpty() ||
                document.pages.size > MAX_PAGES
            ) {
                throw IOException("Neplatné rozdělení dokladů.")
            }
        }

        val documentIds = batch.documents.map(BatchDocument::id)
        val pageIds = batch.documents
            .flatMap(BatchDocument::pages)
            .map(BatchPage::id)

        // pageIds.toSet().size is compared with pageCount, so a page id used twice anywhere in the
        // batch fails the check.
        if (
            documentIds.toSet().size != documentIds.size ||
            pageIds.toSet().size != batch.pageCount
        ) {
            throw IOException("Duplicitní identifikátor v dávce.")
        }

        if (
            batch.importedSessions.size > MAX_BATCH_PAGES ||
            !batch.importedSessions.all { id -> idPattern.matches(id) } ||
            batch.importedSessions.toSet().size != batch.importedSessions.size
        ) {
            throw IOException("Neplatná evidence skenovacích relací.")
        }

        // An excluded page must exist, must already be reviewed, and may be listed only once.
        if (
            batch.excludedPageIds.any { id ->
                !idPattern.matches(id) ||
                    id !in pageIds ||
                    id !in batch.reviewedPageIds
            } ||
            batch.excludedPageIds.toSet().size != batch.excludedPageIds.size
        ) {
            throw IOException("Neplatná evidence vyřazených stran.")
        }

        // Reviewed ids must match the first pages of the flattened order in the same sequence.
        // Example: pages [p1, p2, p3] allow [p1, p2] and reject [p2] or [p1, p3].
        if (
            batch.reviewedPageIds.size > pageIds.size ||
            batch.reviewedPageIds != pageIds.take(batch.reviewedPageIds.size)
        ) {
            throw IOException("Neplatné pořadí kontroly stran.")
        }

        // A sealed batch must have every page reviewed and at least one page kept.
        if (
            batch.sealed &&
            batch.reviewedPageIds.size != pageIds.size
        ) {
            throw IOException("Uzavřená dávka nemá zkontrolované všechny strany.")
        }

        if (batch.sealed && batch.activePageCount == 0) {
            throw IOException("Uzavřená dávka nemá ponechané strany.")
        }
    }

    /**
     * Holds a validated temporary file together with the page and document it will become, between
     * the copy pass and the promotion pass of importSession.
     */
    private data class ImportDraft(
        val temporary: File,
        val page: BatchPage,
        val documentId: String
    )

    companion object {
        private const val manifestName = "manifest.json"
        private const val pendingName = "manifest.next.json"
        private const val backupName = "manifest.backup.json"
        /**
         * Both prefixes start with a dot, so directories being created or deleted never match
         * idPattern and never appear as batches.
         */
        private const val stagingPrefix = ".staging-"
        private const val deletedPrefix = ".deleted-"

        private const val currentVersion = 2

        /**
         * The manifest size limit is 4 × 1024 × 1024 = 4,194,304 bytes.
         */
        private const val maxManifestBytes = 4L * 1024L * 1024L
        /**
         * The batch limit is 400 × 1024 × 1024 bytes, and MAX_PAGE_BYTES below is 25 × 1024 × 1024
         * bytes.
         */
        const val MAX_BATCH_BYTES = 419430400L
        const val MAX_BATCH_PAGES = 702
        const val MAX_GOOGLE_SESSION_PAGES = 100
        /**
         * 702 = 26 × 27, the number of two-character suffixes pageSuffix can produce, from "0A" up
         * to "ZZ".
         */
        const val MAX_PAGES = 702
        const val MAX_PAGE_BYTES = 26214400L
        private const val maxDimension = 50_000
        private const val maxPixels = 200_000_000L

        private const val pageNamespace =
            "torlelor-google-session-page-v1"
        private const val documentNamespace =
            "torlelor-google-session-document-v1"
        private const val reviewDocumentNamespace =
            "torlelor-review-document-v1"
        private const val reviewTrailingNamespace =
            "torlelor-review-trailing-document-v1"

        /**
         * Only lowercase hex is accepted, which matches what UUID.toString() produces, so every
         * generated id passes.
         */
        private val idPattern = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
        )

        /**
         * Matches the 64 lowercase hex characters produced by digest.
         */
        private val sha256Pattern = Regex("[0-9a-f]{64}")

        // Pages 1..26 become "0A".."0Z", then "AA".."AZ", "BA" and so on.
        fun pageSuffix(page: Int): String {
            require(page in 1..MAX_PAGES) {
                "Neplatné číslo strany."
            }

            val index = page - 1
            val group = index / 26
            // Example: page 702 gives index 701 and group 26, so the prefix is 'A' + 25 = 'Z' and
            // the letter is 'A' + 701 % 26 = 'Z', which makes "ZZ".
            val prefix = if (group == 0) '0' else 'A' + (group - 1)

            return "$prefix${'A' + index % 26}"
        }

        fun filename(
            document: Int,
            page: Int,
            totalDocuments: Int
        ): String {
            require(totalDocuments > 0 && document in 1..totalDocuments) {
                "Neplatné číslo dokladu."
            }

            // The document number is zero-padded to at least four digits, or to the width of the
            // document count. Example: document 3, page 3 of 12 documents gives "0003_0C.jpg".
            val width = maxOf(4, totalDocuments.toString().length)

            return "%0${width}d_%s.jpg".format(Locale.ROOT, document, pageSuffix(page))
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        private fun digest(file: File): String {
            return file.inputStream().use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(64 * 1024)

                while (true) {
                    val read = input.read(buffer)

                    if (read < 0) {
                        break
                    }

                    // A zero-length read adds nothing; only a negative value ends the loop.
                    if (read > 0) {
                        digest.update(buffer, 0, read)
                    }
                }

                // Each byte becomes two lowercase hex digits, giving the 64-character form that
                // sha256Pattern accepts.
                digest.digest().joinToString("") { byte ->
                    "%02x".format(Locale.ROOT, byte)
                }
            }
        }
    }
}
