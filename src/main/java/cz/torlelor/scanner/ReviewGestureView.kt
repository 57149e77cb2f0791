/*
 * Turns one-finger swipes over a page image into one of four review commands. It also draws that
 * page fitted to the view, with an optional ribbon for an excluded page and a live hint showing
 * the swipe direction. ACTION_DOWN records a start point and claims the touch stream from the
 * parent, and each move updates the offsets and redraws. ACTION_UP passes the final offsets to
 * classify and fires onGesture, or onPreviewTap for a small movement. The tracking flags and
 * deltas are shared between onTouchEvent and onDraw, and cancelTracking clears them and hands
 * interception back before any callback runs.
 */
package cz.torlelor.scanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Full-page review touch target for one captured page.
 *
 * Commands are recognized only after a swipe that reaches the swipe threshold and is clearly dominated by one
 * axis while one pointer is down. A second finger cancels the gesture and releases the parent's touch
 * interception. A tap that stays within touch slop reports a preview tap.
 *
 * The view only draws the bitmap it is given and never recycles it.
 */
class ReviewGestureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Each constant names the swipe direction that produces it, and classify and the hint
     * prediction map right, left, up and down to these values in the same way.
     */
    enum class Gesture {
        RIGHT_NEW_DOCUMENT,
        UP_CONTINUATION,
        LEFT_UNDO,
        DOWN_EXCLUDE
    }

    /**
     * Turning this off during a swipe drops the swipe and releases the parent's interception.
     * While it is off, onTouchEvent returns false, so the view does not take the touch stream.
     */
    var gesturesEnabled: Boolean = true
        set(value) {
            field = value
            if (!value) cancelTracking()
        }

    /**
     * Changing the flag swaps the accessibility description and redraws, so the ribbon appears or
     * disappears at once.
     */
    var excludedOverlay: Boolean = false
        set(value) {
            field = value
            updateDescription()
            invalidate()
        }

    /**
     * Invoked once per recognized swipe, after the tracking state has been reset.
     */
    var onGesture: ((Gesture) -> Unit)? = null
    var onPreviewTap: (() -> Unit)? = null

    private val slop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    /**
     * The threshold is twice the touch slop, raised to at least 32dp and then capped at 48dp, so
     * the cap wins. For example, slop 16px at density 2 gives max(32, 64) = 64px, while slop 60px
     * gives 120px, which is capped to 96px.
     */
    private val threshold = max(slop * 2f, resources.displayMetrics.density * 32f)
        .coerceAtMost(resources.displayMetrics.density * 48f)
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val overlay = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 14f * resources.displayMetrics.scaledDensity
        typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * onDraw skips this bitmap once its owner has recycled it.
     */
    private var image: Bitmap? = null
    private var startX = 0f
    private var startY = 0f
    private var deltaX = 0f
    private var deltaY = 0f
    private var tracking = false
    /**
     * Set by a second finger and cleared only on the next ACTION_DOWN, so the rest of that
     * gesture, including the final lift, is ignored.
     */
    private var multiTouch = false

    init {
        setBackgroundColor(Color.rgb(24, 29, 35))
        isClickable = true
        isFocusable = true
        updateDescription()
    }

    fun setImageBitmap(bitmap: Bitmap?) {
        image = bitmap
        invalidate()
    }

    private fun updateDescription() {
        contentDescription = if (excludedOverlay) {
            "Vyřazená stránka dávky. Přejeďte doleva nebo použijte Vrátit volbu pro její vrácení."
        } else {
            "Stránka dávky. Přejeďte doprava pro první stranu dokladu, nahoru pro další stranu předchozího dokladu, " +
                "doleva pro vrácení volby nebo dolů pro vyřazení stránky."
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false here, even for ACTION_DOWN, tells the framework that this view does not
        // want the gesture.
        if (!gesturesEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tracking = true
                multiTouch = false
                startX = event.x
                startY = event.y
                deltaX = 0f
                deltaY = 0f
                // Stops scrolling parents from taking over the swipe; cancelTracking undoes this.
                parent?.requestDisallowInterceptTouchEvent(true)
                invalidate()
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger cancels the swipe and lets the parent intercept touches again.
                multiTouch = true
                cancelTracking()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (tracking && !multiTouch) {
                    deltaX = event.x - startX
                    deltaY = event.y - startY
                    invalidate()
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (tracking && !multiTouch) {
                    deltaX = event.x - startX
                    deltaY = event.y - startY
                    val recognized = classify(deltaX, deltaY)
                    // A tap needs both axes under slop, so a 40px movement that is below the
                    // threshold counts as neither a command nor a tap.
                    val tapped = recognized == null && abs(deltaX) < slop && abs(deltaY) < slop
                    // State is reset before the callbacks run, so a callback that disables
                    // gestures or swaps the page sees an idle view.
                    cancelTracking()
                    if (recognized != null) {
                        onGesture?.invoke(recognized)
                    } else if (tapped) {
                        // A movement within touch slop counts as a tap; larger unrecognized movements do nothing.
                        performClick()
                        onPreviewTap?.invoke()
                    }
                    return true
                }
                // An up that follows a cancelled or multi-touch gesture only clears state, but it
                // is still consumed.
                cancelTracking()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                cancelTracking()
                return true
            }
        }
        // Other actions, and moves while not tracking, fall through to the default View handling.
        return super.onTouchEvent(event)
    }

    /**
     * The tap path calls this, so click accessibility events and any click listener fire.
     */
    override fun performClick(): Boolean = super.performClick()

    private fun classify(dx: Float, dy: Float): Gesture? {
        val adx = abs(dx)
        val ady = abs(dy)
        // The main axis must exceed the other by 25%. For dx=100 and dy=70, 100 > 87.5 gives a
        // right swipe when the threshold is at most 100, while dx=100 and dy=90 fails both axes
        // and yields null. The two dominance tests exclude each other, so the order of the
        // branches does not change the result.
        return when {
            dx >= threshold && adx > ady * DOMINANCE -> Gesture.RIGHT_NEW_DOCUMENT
            dx <= -threshold && adx > ady * DOMINANCE -> Gesture.LEFT_UNDO
            dy <= -threshold && ady > adx * DOMINANCE -> Gesture.UP_CONTINUATION
            dy >= threshold && ady > adx * DOMINANCE -> Gesture.DOWN_EXCLUDE
            else -> null
        }
    }

    private fun cancelTracking() {
        tracking = false
        deltaX = 0f
        deltaY = 0f
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
    }

    private fun dp(value: Float) = value * resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        image?.takeIf { !it.isRecycled }?.let { bitmap ->
            val scale = min(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            val drawnWidth = bitmap.width * scale
            val drawnHeight = bitmap.height * scale
            val left = (width - drawnWidth) / 2f
            val top = (height - drawnHeight) / 2f
            canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawnWidth, top + drawnHeight), imagePaint)
        }

        if (excludedOverlay) {
            val ribbon = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCB42318.toInt() }
            // The ribbon is inset 10dp and is 34dp tall. The baseline is shifted by half of ascent
            // plus descent so the text sits vertically centered in it.
            val r = RectF(dp(10f), dp(10f), width - dp(10f), dp(44f))
            canvas.drawRoundRect(r, dp(9f), dp(9f), ribbon)
            overlay.color = Color.WHITE
            overlay.alpha = 255
            canvas.drawText(
                "VYŘAZENÁ STRÁNKA · VRÁTIT VOLBU",
                width / 2f,
                r.centerY() - (overlay.ascent() + overlay.descent()) / 2f,
                overlay
            )
        }

        if (tracking && !multiTouch) {
            val adx = abs(deltaX)
            val ady = abs(deltaY)
            // Unlike classify, this checks only sign and dominance, so the hint shows a direction
            // before the swipe reaches the threshold.
            val predicted = when {
                deltaX > 0f && adx > ady * DOMINANCE -> Gesture.RIGHT_NEW_DOCUMENT
                deltaX < 0f && adx > ady * DOMINANCE -> Gesture.LEFT_UNDO
                deltaY < 0f && ady > adx * DOMINANCE -> Gesture.UP_CONTINUATION
                deltaY > 0f && ady > adx * DOMINANCE -> Gesture.DOWN_EXCLUDE
                else -> null
            }
            val distance = max(adx, ady)
            if (predicted != null && distance > slop && width > 0 && height > 0) {
                // Alpha rises from 0 at slop to 235 at the threshold. With slop 20 and threshold
                // 64, a distance of 42 gives 22/44 = 0.5, so alpha is 117. coerceAtLeast(1f) keeps
                // the divisor positive when the 48dp cap leaves the threshold at or below slop.
                val progress = ((distance - slop) / (threshold - slop).coerceAtLeast(1f))
                    .coerceIn(0f, 1f)
                drawSwipeHint(canvas, predicted, (progress * 235f).toInt())
            }
        }
    }

    private fun drawSwipeHint(canvas: Canvas, gesture: Gesture, alpha: Int) {
        val radius = min(dp(60f), min(width * 0.45f, height * 0.45f))
        if (radius <= 0f) return
        // The hint sits in the quarter of the view toward the swipe: right at 75% of width, left
        // at 25% of width, up at 25% of height, down at 75% of height, and centered on the other
        // axis.
        val cx = when (gesture) {
            Gesture.RIGHT_NEW_DOCUMENT -> width * 0.75f
            Gesture.LEFT_UNDO -> width * 0.25f
            else -> width * 0.5f
        }
        val cy = when (gesture) {
            Gesture.UP_CONTINUATION -> height * 0.25f
            Gesture.DOWN_EXCLUDE -> height * 0.75f
            else -> height * 0.5f
        }
        val destructive = gesture == Gesture.DOWN_EXCLUDE
        // The outer save holds the move to the hint center and the inner save holds the icon
        // scale. Both restores are needed, or later drawing would stay shifted and scaled.
        canvas.save()
        canvas.translate(cx, cy)

        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (destructive) 0xFFFFE8E6.toInt() else 0xFFE8F0FF.toInt()
            this.alpha = alpha
            style = Paint.Style.FILL
        }
        canvas.drawCircle(0f, 0f, radius * 0.5f, shadow)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (destructive) 0xFFB42318.toInt() else 0xFF2860EE.toInt()
            this.alpha = alpha
            style = Paint.Style.STROKE
            strokeWidth = 2.4f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Copies the colored stroke paint, then turns it into a white fill for icon bodies, which
        // are drawn before the outline so the outline stays on top.
        val fill = Paint(paint).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
            this.alpha = alpha
        }
        // Icons are drawn in units centered on the origin, and s maps 60 units to the radius. With
        // a radius of 120px each unit is 2px, so the 2.4-unit stroke becomes 4.8px.
        val s = radius / 60f
        canvas.save()
        canvas.scale(s, s)
        when (gesture) {
            Gesture.RIGHT_NEW_DOCUMENT -> drawDocumentIcon(canvas, paint, fill)
            Gesture.LEFT_UNDO -> drawUndoIcon(canvas, paint)
            Gesture.UP_CONTINUATION -> drawPagesIcon(canvas, paint, fill)
            Gesture.DOWN_EXCLUDE -> drawTrashIcon(canvas, paint)
        }
        canvas.restore()
        canvas.restore()
    }

    private fun drawDocumentIcon(canvas: Canvas, paint: Paint, fill: Paint) {
        val page = Path().apply {
            moveTo(-9f, -13f); lineTo(3f, -13f); lineTo(9f, -7f); lineTo(9f, 13f); lineTo(-9f, 13f); close()
        }
        canvas.drawPath(page, fill)
        canvas.drawPath(page, paint)
        canvas.drawLine(3f, -13f, 3f, -7f, paint)
        canvas.drawLine(3f, -7f, 9f, -7f, paint)
        canvas.drawLine(-4f, 1f, 4f, 1f, paint)
        canvas.drawLine(-4f, 6f, 4f, 6f, paint)
    }

    /**
     * Draws two rounded sheets behind, then the document icon shifted by (4, 4) inside its own
     * save/restore so the offset does not carry over.
     */
    private fun drawPagesIcon(canvas: Canvas, paint: Paint, fill: Paint) {
        listOf(RectF(-14f, -16f, 3f, 6f), RectF(-10f, -12f, 7f, 10f)).forEach { rect ->
            canvas.drawRoundRect(rect, 2f, 2f, fill)
            canvas.drawRoundRect(rect, 2f, 2f, paint)
        }
        canvas.save()
        canvas.translate(4f, 4f)
        drawDocumentIcon(canvas, paint, fill)
        canvas.restore()
    }

    private fun drawUndoIcon(canvas: Canvas, paint: Paint) {
        // Android measures angles clockwise, so starting at 180° with a sweep of -270° runs
        // counterclockwise from the left edge, past the bottom and right, to the top. The triangle
        // there forms an arrowhead pointing left.
        canvas.drawArc(RectF(-11f, -11f, 11f, 11f), 180f, -270f, false, paint)
        // fillPaint keeps the blue or red stroke color instead of white, so the arrowhead is
        // solid.
        canvas.drawPath(Path().apply { moveTo(-7f, -11f); lineTo(3f, -17f); lineTo(3f, -5f); close() }, fillPaint(paint))
    }

    private fun drawTrashIcon(canvas: Canvas, paint: Paint) {
        canvas.drawRoundRect(RectF(-9f, -7f, 9f, 13f), 2f, 2f, paint)
        canvas.drawLine(-12f, -10f, 12f, -10f, paint)
        canvas.drawLine(-5f, -13f, 5f, -13f, paint)
        canvas.drawLine(-4f, -3f, -4f, 8f, paint)
        canvas.drawLine(4f, -3f, 4f, 8f, paint)
    }

    /**
     * Works on a copy so the caller's stroke paint keeps its style.
     */
    private fun fillPaint(stroke: Paint) = Paint(stroke).apply { style = Paint.Style.FILL }

    companion object {
        /**
         * Shared by classify and the hint prediction, so both agree on which axis dominates.
         */
        private const val DOMINANCE = 1.25f
    }
}
