/*
 * Provides Context extension helpers that build the scanner's views in code, plus a formatter that
 * pairs a count with a word form. scannerDp converts dp to pixels and underlies every size here.
 * scannerBackground makes the rounded shape that the button, icon and batch-row builders wrap in
 * ripples. scannerBatchRow combines text, buttons and an icon into one card for a ScanBatch,
 * taking its enabled states from BatchActionState and a busy flag. Colors switch on the enabled
 * state through ColorStateList, so disabling a view greys it without extra code.
 */
package cz.torlelor.scanner

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import java.text.DateFormat
import java.util.Date

/**
 * Multiplies by the display density and truncates toward zero, so 10 dp at density 2.625 gives 26
 * px, not 26.25.
 */
fun Context.scannerDp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun scannerQuantity(
    count: Int,
    one: String,
    few: String,
    many: String
): String {
    // Chooses the word by count: 1 takes one, 2 to 4 take few, and everything else takes many,
    // including 0, 5, 12 and negative counts. For example, 3 with strana, strany, stran yields 3
    // strany.
    val word = when {
        count == 1 -> one
        count in 2..4 -> few
        else -> many
    }
    return "$count $word"
}

fun Context.scannerBackground(fill: Int, stroke: Int? = null) = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = scannerDp(14).toFloat()
    setColor(fill)
    // The 1 dp border is drawn only when a stroke color is passed.
    if (stroke != null) setStroke(scannerDp(1), stroke)
}

fun Context.scannerButton(
    label: String,
    primary: Boolean,
    height: Int = 48
) = Button(this).apply {
    text = label
    isAllCaps = false
    textSize = 14f
    minHeight = scannerDp(height)
    minimumHeight = scannerDp(height)
    minWidth = 0
    minimumWidth = 0
    setPadding(scannerDp(10), scannerDp(6), scannerDp(10), scannerDp(6))
    val brand = getColor(R.color.brand_blue)
    // ColorStateList uses the first state set that matches, so the disabled entry must come before
    // the empty catch-all. A disabled button gets the grey text whatever primary is.
    setTextColor(
        ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(
                0xFF6B7280.toInt(),
                if (primary) Color.WHITE else brand
            )
        )
    )
    // Clears any background tint so the state fills set below show as given.
    backgroundTintList = null
    background = RippleDrawable(
        ColorStateList.valueOf(0x22000000),
        scannerBackground(Color.WHITE).apply {
            // The fill follows the same enabled rule as the text: disabled views get the grey
            // fill, and enabled views get the brand color when primary and the light fill
            // otherwise. With a null mask, the ripple is bounded by this shape.
            setColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(
                        0xFFE9EDF2.toInt(),
                        if (primary) brand else 0xFFEAF0FF.toInt()
                    )
                )
            )
        },
        null
    )
}

fun Context.scannerBackButton(label: String): Button {
    // Starts from a 52 dp secondary button, so it keeps the brand-colored text and the light fill,
    // then enlarges the text, bolds it and aligns it to the start.
    return scannerButton(label, false, 52).apply {
        textSize = 18.2f
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(scannerDp(14), scannerDp(8), scannerDp(14), scannerDp(8))
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_navigation_back, 0, 0, 0
        )
        compoundDrawablePadding = scannerDp(10)
        // Tinting the arrow with the label's color list greys the icon together with the text when
        // the button is disabled.
        compoundDrawableTintList = textColors
    }
}

fun Context.scannerIcon(
    icon: Int,
    description: String,
    size: Int = 48
) = ImageButton(this).apply {
    setImageResource(icon)
    // Disabled icons take the first, paler tint, and enabled icons take the secondary text color.
    imageTintList = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(0xFFB3BAC4.toInt(), getColor(R.color.text_secondary))
    )
    contentDescription = description
    setPadding(scannerDp(13), scannerDp(13), scannerDp(13), scannerDp(13))
    minimumWidth = scannerDp(size)
    minimumHeight = scannerDp(size)
    background = RippleDrawable(
        ColorStateList.valueOf(0x22000000),
        scannerBackground(0xFFEAF0FF.toInt()),
        null
    )
}

fun Context.scannerBatchRow(
    batch: ScanBatch,
    status: String,
    actions: BatchActionState,
    busy: Boolean,
    open: () -> Unit,
    edit: () -> Unit,
    send: () -> Unit,
    delete: () -> Unit,
    append: () -> Unit
): View {
    fun Int.asPx() = scannerDp(this)
    // One medium-date, short-time formatter in the default locale serves both the accessibility
    // description and the visible title, so the two always match.
    val formatter = DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM,
        DateFormat.SHORT
    )
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(14.asPx(), 12.asPx(), 14.asPx(), 8.asPx())
        background = RippleDrawable(
            ColorStateList.valueOf(0x182860EE),
            scannerBackground(Color.WHITE, getColor(R.color.card_border)),
            null
        )
        isClickable = true
        isFocusable = true
        contentDescription = "Otevřít dávku z ${formatter.format(Date(batch.createdAt))}"
        // busy is captured when the row is built, so this check and the enabled flags below stay
        // fixed until the row is recreated.
        setOnClickListener { if (!busy) open() }
        addView(TextView(context).apply {
            text = formatter.format(Date(batch.createdAt))
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(getColor(R.color.text_primary))
        })
        addView(TextView(context).apply {
            // The summary counts active documents and active pages. The third part is a fixed
            // label when no pages are excluded and the excluded count otherwise. For example, 2
            // documents, 5 pages and 1 exclusion give 2 doklady · 5 stran · vyřazeno 1.
            text = "${scannerQuantity(batch.activeDocuments.size, "doklad", "doklady", "dokladů")} · " +
                    "${scannerQuantity(batch.activePageCount, "strana", "strany", "stran")}" +
                    if (batch.excludedPageIds.isEmpty()) " · v tomto telefonu"
                    else " · vyřazeno ${batch.excludedPageIds.size}"
            textSize = 13f
            setTextColor(getColor(R.color.text_secondary))
            setPadding(0, 3.asPx(), 0, 0)
        })
        addView(TextView(context).apply {
            text = status
            textSize = 13f
            // The status text is muted once the batch is sent and brand-colored otherwise.
            setTextColor(
                getColor(
                    if (actions.sent) R.color.text_secondary
                    else R.color.brand_blue
                )
            )
            setPadding(0, 3.asPx(), 0, 6.asPx())
        })
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The edit and send buttons have zero width and equal weight, so they split the
                // space left beside the 48 dp delete icon. Edit is styled as primary only when
                // needsReview is set.
                addView(
                    scannerButton(
                        "Upravit dávku",
                        actions.needsReview,
                        44
                    ).apply {
                        isEnabled = actions.canReview && !busy
                        setOnClickListener { edit() }
                    },
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply {
                        marginEnd = 6.asPx()
                    }
                )
                addView(
                    scannerButton(
                        if (actions.sent) "Odesláno" else "Odeslat dávku",
                        true,
                        44
                    ).apply {
                        // Send is always styled as primary. After sending, only its label changes,
                        // and its enabled state still comes from canSend.
                        isEnabled = actions.canSend && !busy
                        setOnClickListener { send() }
                    },
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply {
                        marginEnd = 6.asPx()
                    }
                )
                addView(
                    scannerIcon(
                        R.drawable.ic_batch_delete,
                        "Smazat místní dávku"
                    ).apply {
                        isEnabled = actions.canDelete && !busy
                        // Replaces scannerIcon's light background with a transparent shape and a
                        // fainter ripple.
                        background = RippleDrawable(
                            ColorStateList.valueOf(0x18000000),
                            scannerBackground(Color.TRANSPARENT),
                            null
                        )
                        setOnClickListener { delete() }
                    },
                    LinearLayout.LayoutParams(48.asPx(), 48.asPx())
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        // The append button sits on its own full-width row below the action row.
        addView(
            scannerButton("Přidat další strany", false, 40).apply {
                isEnabled = actions.canAppend && !busy
                setOnClickListener { append() }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }
}
