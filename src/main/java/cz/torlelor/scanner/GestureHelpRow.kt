/*
 * Builds one card row of the gesture help screen. On the left is a 44 dp square holding a bold
 * arrow for the swipe direction; on the right is a column with the title and the description,
 * which takes the remaining width through weight 1. DOWN_EXCLUDE is drawn in red on pink as the
 * destructive action, and the other gestures are drawn in brand blue on light blue. The arrow is
 * chosen by an exhaustive when, so adding a gesture means adding its arrow here.
 */
package cz.torlelor.scanner

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One row of the gesture help: a mark of the swipe direction, the action's title and its text.
 */
class GestureHelpRow(context: Context, spec: Spec) : LinearLayout(context) {
    data class Spec(val gesture: ReviewGestureView.Gesture, val title: String, val description: String)

    init {
        orientation = HORIZONTAL
        setPadding(context.scannerDp(12), context.scannerDp(10), context.scannerDp(12), context.scannerDp(10))
        background = context.scannerBackground(Color.WHITE, context.getColor(R.color.card_border))
        /**
         * This flag sets both the text colour and the background of the arrow square, so the two
         * always change together.
         */
        val destructive = spec.gesture == ReviewGestureView.Gesture.DOWN_EXCLUDE
        addView(TextView(context).apply {
            text = when (spec.gesture) {
                ReviewGestureView.Gesture.RIGHT_NEW_DOCUMENT -> "→"
                ReviewGestureView.Gesture.UP_CONTINUATION -> "↑"
                ReviewGestureView.Gesture.LEFT_UNDO -> "←"
                ReviewGestureView.Gesture.DOWN_EXCLUDE -> "↓"
            }
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(if (destructive) 0xFFB42318.toInt() else context.getColor(R.color.brand_blue))
            background = context.scannerBackground(if (destructive) 0xFFFFE8E6.toInt() else 0xFFEAF0FF.toInt())
        }, LayoutParams(context.scannerDp(44), context.scannerDp(44)).apply { marginEnd = context.scannerDp(12) })
        /**
         * The zero width with weight 1 lets the text column fill whatever the fixed arrow square
         * and its 12 dp margin leave free.
         */
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(TextView(context).apply {
                text = spec.title
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.text_primary))
            })
            addView(TextView(context).apply {
                text = spec.description
                textSize = 14f
                setTextColor(context.getColor(R.color.text_secondary))
            })
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }
}
