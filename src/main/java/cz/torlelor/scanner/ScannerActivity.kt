/*
 * Serves as the home screen, built in code inside a ScrollView, with two sections. The batch
 * section shows BatchViewModel state merged with WorkManager work tagged "batch-upload"; the
 * single-document section is driven by ScanViewModel. Every observer rebuilds its whole list of
 * rows rather than updating single rows. A zip export and a single-document scan each finish in an
 * activity-result callback, so the export batch id and the scan mode are kept in fields and saved
 * across recreation. onResume refreshes both view models, so changes made on other screens appear
 * when the user returns.
 */
package cz.torlelor.scanner

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

import java.text.DateFormat
import java.util.Date

/**
 * Home screen: the local batches with their actions, then the single documents.
 */
class ScannerActivity : ComponentActivity() {
    private lateinit var batches: BatchViewModel
    private lateinit var scans: ScanViewModel
    private lateinit var batchRows: LinearLayout
    private lateinit var documentRows: LinearLayout
    private lateinit var batchMessage: TextView
    private lateinit var scanMessage: TextView
    /**
     * The latest "batch-upload" work infos. showBatches reads them to find pending uploads and
     * their progress for each batch.
     */
    private var uploads: List<WorkInfo> = emptyList()
    /**
     * The batch being exported. It is kept here because the CreateDocument callback receives only
     * the chosen URI.
     */
    private var exportBatchId: String? = null
    /**
     * The mode of the last scan launched. It is needed when the result arrives, possibly after
     * recreation, so it is saved in onSaveInstanceState.
     */
    private var scanMode = "FULL"

    private val exportZip = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        val id = exportBatchId
        // A cancelled file picker gives a null URI, and then nothing is exported.
        if (uri != null && id != null) batches.export(id, uri)
    }

    private val scanDocument = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val pages = GmsDocumentScanningResult.fromActivityResultIntent(result.data)?.pages.orEmpty()
        // Pages are saved only for an OK result. An OK result without pages still calls save, with
        // an empty list.
        if (result.resultCode == RESULT_OK) scans.save(pages.map { it.imageUri }, scanMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state both lookups give null: the export id stays null and scanMode keeps
        // its default "FULL".
        exportBatchId = savedInstanceState?.getString("export_batch_id")
        scanMode = savedInstanceState?.getString("scan_mode") ?: scanMode
        batches = ViewModelProvider(this)[BatchViewModel::class.java]
        scans = ViewModelProvider(this)[ScanViewModel::class.java]

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(scannerDp(16), scannerDp(12), scannerDp(16), scannerDp(20))
        }
        content.addView(heading(getString(R.string.brand_name), 22f))
        content.addView(scannerButton("Nová dávka", true).apply {
            setOnClickListener { startActivity(Intent(this@ScannerActivity, GoogleBatchCaptureActivity::class.java)) }
        }, params(10))
        batchMessage = message()
        content.addView(batchMessage, params(8))
        batchRows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(batchRows, params(4))
        content.addView(heading("Jednotlivé doklady", 18f), params(20))
        content.addView(scannerButton("Naskenovat doklad", false).apply {
            setOnClickListener { chooseScanMode() }
        }, params(8))
        scanMessage = message()
        content.addView(scanMessage, params(8))
        documentRows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(documentRows, params(4))
        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.surface))
            addView(content)
        })

        batches.state.observe(this) { state ->
            state.message?.let {
                batchMessage.text = it
                batches.clearMessage()
            }
            showBatches()
        }
        // Each change in the tagged work infos redraws the batch rows, so upload progress and
        // waiting states update live.
        WorkManager.getInstance(this).getWorkInfosByTagLiveData("batch-upload").observe(this) {
            uploads = it
            showBatches()
        }
        scans.state.observe(this) { state ->
            state.message?.let {
                scanMessage.text = it
                scans.clearMessage()
            }
            showDocuments(state)
        }
    }

    override fun onResume() {
        super.onResume()
        // The refresh happens on every resume, not only once in onCreate, so batches and documents
        // changed on the capture or review screens show up on return.
        batches.refresh()
        scans.refresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("export_batch_id", exportBatchId)
        outState.putString("scan_mode", scanMode)
    }

    private fun showBatches() {
        // Nothing is drawn until the batch view model has published a state.
        val state = batches.state.value ?: return
        val uploader = BatchUploader(this)
        batchRows.removeAllViews()
        if (state.batches.isEmpty() && !state.isLoading) batchRows.addView(message().apply { text = "Zatím žádná dávka." })
        state.batches.forEach { batch ->
            val work = uploads.filter { batch.id in it.tags && !it.state.isFinished }
            val running = work.firstOrNull { it.state == WorkInfo.State.RUNNING }?.progress
            val total = running?.getInt("total", 0) ?: 0
            // The status is picked in order. Running work reporting total 5 and done 2 shows
            // "Odesílám 2 z 5 stran…". Unfinished work with no positive total shows "Čeká na
            // odeslání…". With no pending work, the uploader's stored status for the batch is
            // shown.
            val status = if (total > 0) "Odesílám ${running?.getInt("done", 0)} z $total stran…"
            else if (work.isNotEmpty()) "Čeká na odeslání…"
            else uploader.status(batch.id)
            // The allowed actions come from the batch itself, whether its upload is complete and
            // whether upload work is pending. Every action works on this row's batch id.
            val row = scannerBatchRow(
                batch = batch,
                status = status,
                actions = BatchActionState.from(batch, uploader.complete(batch.id), work.isNotEmpty()),
                busy = state.isLoading,
                open = {
                    exportBatchId = batch.id
                    exportZip.launch("Torlelor-${batch.id}.zip")
                },
                edit = { openBatch(BatchSwipeReviewActivity::class.java, batch.id) },
                send = { batches.sealAndUpload(batch.id) },
                delete = {
                    confirm("Smazat místní dávku?", "Snímky dávky se smažou z telefonu. Kopie na serveru zůstávají.") {
                        batches.deleteLocal(batch.id)
                    }
                },
                append = { openBatch(GoogleBatchCaptureActivity::class.java, batch.id) },
            )
            batchRows.addView(row, params(8))
        }
    }

    /**
     * Rebuilds one card per document: the creation time, the page count and the server state. Both
     * buttons are disabled while the scan view model is busy.
     */
    private fun showDocuments(state: ScanUiState) {
        val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        documentRows.removeAllViews()
        if (state.documents.isEmpty() && !state.busy) documentRows.addView(message().apply { text = "Zatím žádný doklad." })
        state.documents.forEach { document ->
            documentRows.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(scannerDp(14), scannerDp(12), scannerDp(14), scannerDp(8))
                background = scannerBackground(Color.WHITE, getColor(R.color.card_border))
                addView(heading(formatter.format(Date(document.createdAt)), 16f))
                addView(message().apply {
                    // Three word forms are passed so that scannerQuantity can choose the right one
                    // for the count. A document with no known server state gets an empty suffix
                    // after the dot.
                    text = "${scannerQuantity(document.pages.size, "strana", "strany", "stran")} · " +
                        state.serverStates[document.id].orEmpty()
                })
                addView(LinearLayout(context).apply {
                    addView(scannerButton("Odeslat doklad", true, 44).apply {
                        isEnabled = !state.busy
                        setOnClickListener { scans.upload(document) }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = scannerDp(6) })
                    addView(scannerButton("Smazat doklad", false, 44).apply {
                        isEnabled = !state.busy
                        setOnClickListener {
                            confirm("Smazat doklad?", "Místní kopie dokladu se smaže z telefonu.") { scans.delete(document) }
                        }
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }, params(6))
            }, params(8))
        }
    }

    /**
     * Each pair links a mode key to its label. Only the labels are shown, and the tapped index
     * selects the key passed to scan.
     */
    private fun chooseScanMode() {
        val modes = listOf("FULL" to "Plný skener s úpravami", "BASE_WITH_FILTER" to "Základní skener s filtry", "BASE" to "Základní skener")
        AlertDialog.Builder(this)
            .setTitle("Režim skeneru")
            .setItems(modes.map { it.second }.toTypedArray()) { _, which -> scan(modes[which].first) }
            .setNegativeButton("Zrušit", null)
            .show()
    }

    private fun scan(mode: String) {
        // The mode is stored before the launch so the result callback saves the pages with the
        // mode that was used.
        scanMode = mode
        val options = GmsDocumentScannerOptions.Builder()
            .setScannerMode(
                when (mode) {
                    "BASE" -> GmsDocumentScannerOptions.SCANNER_MODE_BASE
                    "BASE_WITH_FILTER" -> GmsDocumentScannerOptions.SCANNER_MODE_BASE_WITH_FILTER
                    else -> GmsDocumentScannerOptions.SCANNER_MODE_FULL
                }
            )
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setPageLimit(ScanArchive.MAX_PAGES)
            .build()
        GmsDocumentScanning.getClient(options).getStartScanIntent(this)
            .addOnSuccessListener { scanDocument.launch(IntentSenderRequest.Builder(it).build()) }
            .addOnFailureListener { scanMessage.text = "Skener Google není dostupný." }
    }

    private fun openBatch(screen: Class<*>, id: String) {
        startActivity(Intent(this, screen).putExtra("batch_id", id))
    }

    /**
     * Asks for confirmation before a deletion: the positive button, labelled as delete, runs the
     * action, and the negative button closes the dialog without doing anything.
     */
    private fun confirm(title: String, text: String, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton("Smazat") { _, _ -> action() }
            .setNegativeButton("Zrušit", null)
            .show()
    }

    private fun heading(value: String, size: Float) = TextView(this).apply {
        text = value
        textSize = size
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColor(R.color.text_primary))
    }

    private fun message() = TextView(this).apply {
        textSize = 14f
        setTextColor(getColor(R.color.text_secondary))
    }

    /**
     * Layout params for a full-width, content-high child whose top margin is given in dp.
     */
    private fun params(top: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = scannerDp(top) }
}
