/*
 * Builds a static, scrollable help screen in code that explains the four page-review gestures.
 * onCreate nests a vertical LinearLayout in a ScrollView and fills it with a back button, a
 * heading, paragraphs from body and one GestureHelpRow per gesture spec, then sets the ScrollView
 * as the content view. params turns a dp top margin into fresh full-width layout params for each
 * child. Because the window draws edge to edge, an insets listener pads the content clear of the
 * system bars.
 */
package cz.torlelor.scanner

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class ScannerGestureHelpActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With decor fitting off, the layout draws under the system bars, so the insets listener
        // below has to add the bar sizes to the padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val scroll = ScrollView(this).apply {
            // Stretches the content to at least the viewport height when the text is shorter than
            // the screen.
            isFillViewport = true
            clipToPadding = false
            setBackgroundColor(getColor(R.color.surface))
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                scannerDp(16),
                scannerDp(10),
                scannerDp(16),
                scannerDp(20)
            )
        }
        // Padding is rebuilt from the same base dp values plus the current bar insets on every
        // dispatch, so repeated calls never accumulate. For example, a 24 px status bar at density
        // 2 gives a top padding of 20 + 24 = 44 px.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            content.setPadding(
                scannerDp(16) + bars.left,
                scannerDp(10) + bars.top,
                scannerDp(16) + bars.right,
                scannerDp(20) + bars.bottom
            )
            // Returns the same insets object, so they are passed on unchanged.
            insets
        }
        scroll.addView(content, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        val back = scannerBackButton("Zpět ke kontrole").apply {
            contentDescription = "Zpět ke kontrole stránek"
            // Closing just finishes this activity, and no result is set.
            setOnClickListener { finish() }
        }
        content.addView(back, params(0))

        TextView(this).apply {
            text = "Jak kontrolovat stránky"
            textSize = 21f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(R.color.text_primary))
            gravity = Gravity.CENTER
            setPadding(0, scannerDp(8), 0, scannerDp(5))
        }.also { content.addView(it, params(0)) }

        content.addView(
            body("Skenování už je hotové. Teď určíte, jak se každá stránka zařadí do dávky."),
            params(0)
        )
        content.addView(
            body("U první ponechané stránky zvolte První strana dokladu. Platí to i tehdy, když byly úvodní snímky vyřazené."),
            params(10)
        )

        // Each spec pairs a ReviewGestureView.Gesture with a label and a description. Rows are
        // added in list order with a 9 dp gap above each.
        listOf(
            GestureHelpRow.Spec(
                ReviewGestureView.Gesture.RIGHT_NEW_DOCUMENT,
                "První strana dokladu",
                "Označí začátek samostatného dokladu v naskenované dávce. Použijte také pro první ponechanou stránku."
            ),
            GestureHelpRow.Spec(
                ReviewGestureView.Gesture.UP_CONTINUATION,
                "Další strana dokladu",
                "Stránka patří k předchozímu dokladu a pokračuje v něm."
            ),
            GestureHelpRow.Spec(
                ReviewGestureView.Gesture.LEFT_UNDO,
                "Vrátit volbu",
                "Obnoví poslední rozhodnutí, včetně vyřazení stránky. Lze tak vrátit i poslední stránku v kontrole."
            ),
            GestureHelpRow.Spec(
                ReviewGestureView.Gesture.DOWN_EXCLUDE,
                "Vyřadit stránku",
                "Rozmazaná nebo omylem pořízená stránka se vynechá z odeslání i ZIPu. Původní snímek zůstane v telefonu a vyřazení lze vrátit doleva."
            )
        ).forEach { content.addView(GestureHelpRow(this, it), params(9)) }

        content.addView(
            body("Kontrola mění jen rozdělení a výběr stran. Snímky byly pořízené už při skenování."),
            params(12)
        )
        setContentView(scroll)
    }

    private fun body(value: String) = TextView(this).apply {
        text = value
        textSize = 14f
        setTextColor(getColor(R.color.text_secondary))
        // Adds 2 dp of extra space between lines and leaves the multiplier at 1.
        setLineSpacing(scannerDp(2).toFloat(), 1f)
    }

    /**
     * `top` is in dp; every child spans the full width.
     */
    private fun params(top: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        // Goes through scannerDp, so the margin truncates to whole pixels, and params(0) gives no
        // gap.
        topMargin = scannerDp(top)
    }
}
