/*
 * Shows the pages of one batch one at a time and records a decision for each page, whether it
 * comes from a swipe on the page view or from the matching button. The screen is built in code as
 * a vertical column: a header, a position line, the page view, a message line, two rows of buttons
 * and a reload button. Every swipe and button goes through act and on to the view model. A single
 * observer of the view model's state redraws everything shown, so the view model holds all review
 * progress and the activity holds only the batch id.
 */
package cz.torlelor.scanner

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Reviews a batch page by page, by swipe or by the four buttons of the same names. The batch id
 * comes as the extra "batch_id".
 */
class BatchSwipeReviewActivity : ComponentActivity() {
    private lateinit var viewModel: BatchSwipeReviewViewModel
    private var batchId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank extra becomes null. That makes every act call return without doing
        // anything, and it sends onCreate to invalidBatch below.
        batchId = intent.getStringExtra("batch_id")?.takeIf { it.isNotBlank() }
        // The view model is scoped to this activity, so the loaded batch and its review state
        // survive a configuration change without being loaded again.
        viewModel = ViewModelProvider(this)[BatchSwipeReviewViewModel::class.java]

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(scannerDp(12), scannerDp(8), scannerDp(12), scannerDp(12))
            setBackgroundColor(getColor(R.color.surface))
        }
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                scannerBackButton("Zpět na dávky").apply { setOnClickListener { finish() } },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = scannerDp(8) }
            )
            addView(scannerIcon(R.drawable.ic_scanner_info, "Nápověda ke gestům").apply {
                setOnClickListener {
                    startActivity(Intent(this@BatchSwipeReviewActivity, ScannerGestureHelpActivity::class.java))
                }
            })
        })
        val position = TextView(this).apply {
            textSize = 14f
            setTextColor(getColor(R.color.text_secondary))
            setPadding(0, scannerDp(6), 0, scannerDp(6))
        }
        content.addView(position)
        val page = ReviewGestureView(this).apply {
            // Each direction calls the same view model method as its button: right and up both
            // review the page, with true starting a new document and false continuing the current
            // one.
            onGesture = { gesture ->
                when (gesture) {
                    ReviewGestureView.Gesture.RIGHT_NEW_DOCUMENT -> act { viewModel.review(it, true) }
                    ReviewGestureView.Gesture.UP_CONTINUATION -> act { viewModel.review(it, false) }
                    ReviewGestureView.Gesture.LEFT_UNDO -> act { viewModel.undo(it) }
                    ReviewGestureView.Gesture.DOWN_EXCLUDE -> act { viewModel.exclude(it) }
                }
            }
        }
        content.addView(page, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val message = TextView(this).apply {
            textSize = 14f
            setTextColor(getColor(R.color.text_primary))
            setPadding(0, scannerDp(6), 0, scannerDp(4))
        }
        content.addView(message)

        // Lays the given buttons out with equal weights, so each takes an equal share of the
        // width; every button after the first gets a small start gap.
        fun row(vararg buttons: View) = LinearLayout(this).apply {
            buttons.forEachIndexed { index, button ->
                addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (index > 0) marginStart = scannerDp(6)
                    topMargin = scannerDp(6)
                })
            }
        }
        content.addView(row(
            scannerButton("První strana dokladu", true).apply { setOnClickListener { act { viewModel.review(it, true) } } },
            scannerButton("Další strana dokladu", true).apply { setOnClickListener { act { viewModel.review(it, false) } } }
        ))
        content.addView(row(
            scannerButton("Vrátit volbu", false).apply { setOnClickListener { act { viewModel.undo(it) } } },
            scannerButton("Vyřadit stránku", false).apply { setOnClickListener { act { viewModel.exclude(it) } } }
        ))
        val reload = scannerButton("Načíst znovu", false).apply {
            setOnClickListener { batchId?.let(viewModel::refresh) }
        }
        content.addView(reload, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = scannerDp(6) })
        setContentView(content)

        // The position is counted over the pages of all documents in order. For documents [[a, b],
        // [c]] showing c, indexOf gives 2, so the line reads "Strana 3 z 3".
        viewModel.state.observe(this) { state ->
            val batch = state.batch
            val pages = batch?.documents?.flatMap { it.pages }.orEmpty()
            position.text = if (batch == null || state.page == null) "" else
                "Strana ${pages.indexOf(state.page) + 1} z ${pages.size} · zkontrolováno ${batch.reviewedPageIds.size}"
            page.setImageBitmap(state.bitmap)
            page.excludedOverlay = state.page != null && batch != null && state.page.id in batch.excludedPageIds
            // Swipes are turned off while busy or after an error. The buttons stay active and rely
            // on act, which checks only busy.
            page.gesturesEnabled = !state.busy && !state.error
            message.text = state.message.orEmpty()
            // The reload button appears only on error, and only when there is an id to pass to
            // refresh.
            reload.visibility = if (state.error && batchId != null) View.VISIBLE else View.GONE
        }
        // A view model without a batch is new, also after the process was recreated.
        if (viewModel.state.value?.batch == null) {
            batchId?.let(viewModel::refresh) ?: viewModel.invalidBatch()
        }
    }

    /**
     * An action is never queued: while the view model is busy the user gets explainWait, and the
     * action is dropped.
     */
    private fun act(action: (String) -> Unit) {
        val id = batchId ?: return
        if (viewModel.state.value?.busy == true) viewModel.explainWait() else action(id)
    }
}
