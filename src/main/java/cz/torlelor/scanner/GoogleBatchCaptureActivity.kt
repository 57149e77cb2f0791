/*
 * Runs Google's document scanner in full mode with JPEG output and a per-session page limit, then
 * hands the returned page URIs to the view model for import. An empty batchId means the import
 * creates a new batch; otherwise the pages are added to that batch. The view model's state drives
 * the message, the retry button and the end of the flow: once the state is completed and carries a
 * batch id, the review screen opens for that id and this screen closes. Each launch takes a token
 * from the view model, and the scanner opens only if the view model accepts that token. Leaving
 * the screen is refused while an import is running.
 */
package cz.torlelor.scanner

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult

/**
 * Opens Google's full document scanner and stores its pages into a batch. The extra "batch_id"
 * names the batch to append to; blank or missing makes a new batch.
 */
class GoogleBatchCaptureActivity : ComponentActivity() {
    private lateinit var viewModel: GoogleBatchCaptureViewModel
    /**
     * The batch id after trimming. It is passed unchanged to importResult and retryImport, and the
     * empty string stands for a new batch.
     */
    private var batchId = ""

    /**
     * Registered as a field so the registration happens before the activity starts, which the
     * Activity Result API requires.
     */
    private val scanner = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val scanned = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
        when {
            // Any result other than OK, such as the user backing out of the scanner, goes to
            // cancelScanner and is not read further.
            result.resultCode != RESULT_OK -> viewModel.cancelScanner()
            // The scanner has returned, so its launch flag is reset and a retry can open it again.
            scanned == null || scanned.pages.isEmpty() -> viewModel.scannerLaunchException(
                if (scanned == null) "Skener nevrátil čitelný výsledek." else "Skener nevrátil žádnou stránku."
            )
            else -> viewModel.importResult(batchId, scanned.pages.map { it.imageUri.toString() })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Trimming turns a blank extra into "", which gives the "Nová dávka" title and an import
        // into a new batch.
        batchId = intent.getStringExtra("batch_id").orEmpty().trim()
        viewModel = ViewModelProvider(this)[GoogleBatchCaptureViewModel::class.java]

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(scannerDp(16), scannerDp(10), scannerDp(16), scannerDp(20))
            setBackgroundColor(getColor(R.color.surface))
        }
        content.addView(scannerBackButton("Zpět na dávky").apply { setOnClickListener { leave() } })
        content.addView(TextView(this).apply {
            text = if (batchId.isEmpty()) "Nová dávka" else "Další strany dávky"
            textSize = 21f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(R.color.text_primary))
            setPadding(0, scannerDp(12), 0, scannerDp(8))
        })
        val message = TextView(this).apply {
            textSize = 15f
            setTextColor(getColor(R.color.text_secondary))
        }
        content.addView(message)
        val retry = scannerButton("Zkusit znovu", true).apply {
            setOnClickListener {
                // If the view model still holds scanned URIs, only the import is repeated and the
                // user does not have to scan again. Otherwise the scanner opens anew.
                if (viewModel.hasPendingUris()) viewModel.retryImport(batchId) else launchScanner()
            }
        }
        content.addView(retry, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = scannerDp(16) })
        setContentView(content)

        // The system back action and the on-screen back button share leave, so both are refused in
        // the same way during an import.
        onBackPressedDispatcher.addCallback(this) { leave() }
        viewModel.state.observe(this) { state ->
            message.text = state.message
            retry.visibility = if (state.canRetry) View.VISIBLE else View.GONE
            // Finishing right after opening the review screen removes this screen from the back
            // stack.
            if (state.completed && state.batchId != null) {
                startActivity(
                    Intent(this, BatchSwipeReviewActivity::class.java).putExtra("batch_id", state.batchId)
                )
                finish()
            }
        }
        // Only a fresh start opens the scanner. On recreation the scanner is not launched again;
        // an import is restarted only if URIs are pending, no import is running and the state
        // still says busy.
        if (savedInstanceState == null) {
            launchScanner()
        } else if (viewModel.hasPendingUris() && !viewModel.isImporting && viewModel.state.value?.busy == true) {
            // Recreated after the process ended with scanned pages not yet stored: the import runs again.
            viewModel.retryImport(batchId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from the scanner, or recreated, without a result that was handed on.
        if (!isFinishing && viewModel.scannerWasLaunched() && !viewModel.hasPendingUris() && !viewModel.isImporting) {
            viewModel.showWaitingForScanner()
        }
    }

    private fun leave() {
        // While an import runs or the state is busy, the screen shows a message and stays open, so
        // the user does not leave with the import unfinished.
        if (viewModel.isImporting || viewModel.state.value?.busy == true) viewModel.showBusyMessage() else finish()
    }

    private fun launchScanner() {
        // Called in order: the session is prepared and the preparing message shown before a token
        // is taken for this request.
        viewModel.prepareSession()
        viewModel.showPreparing()
        // The intent is fetched asynchronously. The success listener launches the scanner only if
        // claimScannerLaunch accepts this token, and a failure is reported together with the same
        // token.
        val token = viewModel.beginIntentRequest()
        val options = GmsDocumentScannerOptions.Builder()
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setPageLimit(BatchArchive.MAX_GOOGLE_SESSION_PAGES)
            .build()
        GmsDocumentScanning.getClient(options).getStartScanIntent(this)
            .addOnSuccessListener { sender ->
                if (viewModel.claimScannerLaunch(token)) {
                    // A launch that throws is reported through scannerLaunchException, the same
                    // path as an empty or unreadable result.
                    try {
                        scanner.launch(IntentSenderRequest.Builder(sender).build())
                    } catch (error: Exception) {
                        viewModel.scannerLaunchException("Skener Google nelze otevřít.")
                    }
                }
            }
            .addOnFailureListener { error ->
                viewModel.scannerLaunchFailed(token, "Skener Google není dostupný: ${error.message ?: "neznámá chyba"}")
            }
    }
}
