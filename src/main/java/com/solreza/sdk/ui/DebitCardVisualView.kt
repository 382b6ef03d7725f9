/*
 * Draws a static payment-card preview and fills it with card details on request. The init block
 * builds the whole view tree once: a rounded gradient backdrop holds a translucent inner panel of
 * fixed height. The panel shows a fixed label at top-left, a brand icon at top-right, and a
 * bottom-left stack with the number above a name/date row. The three labels and the icon are kept
 * in fields so update() can rewrite them in place. Until update() runs, the labels show
 * placeholder text.
 */
package com.solreza.sdk.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.solreza.sdk.utils.CardBrand
import com.solreza.sdk.utils.dpToPx

/**
 * DebitCardVisualView - Gradient debit card visual
 */
class DebitCardVisualView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Kept as fields because update() changes these four views after construction; every other
     * child is a local that is only added once.
     */
    private val brandIconView: CardBrandIconView
    private val cardNumberLabel: TextView
    private val cardNameLabel: TextView
    private val cardDateLabel: TextView

    init {
        // Apply gradient background
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                Color.parseColor("#BBE6E4"),  // Start: rgba(187, 230, 228, 1.00)
                Color.parseColor("#084B83"),  // Mid: rgba(8, 75, 131, 1.00)
                Color.parseColor("#42BFDD")   // End: rgba(66, 191, 221, 1.00)
            )
        ).apply {
            // Matches the inner panel's 12dp radius, so both layers show the same rounded outline.
            cornerRadius = dpToPx(12f).toFloat()
        }

        background = gradientDrawable
        clipChildren = true
        clipToPadding = true

        // Card container with translucent glass effect
        val cardContainer = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#26FFFFFF"))  // surface opacity: 0.15
                cornerRadius = dpToPx(12f).toFloat()
                setStroke(dpToPx(1f), Color.parseColor("#4AFFFFFF"))  // stroke opacity: 0.29
            }
        }

        // With full width and a fixed 128dp height, centre gravity puts the panel midway down
        // however tall the outer view is laid out.
        addView(cardContainer, LayoutParams(
            LayoutParams.MATCH_PARENT,
            dpToPx(128f)  // height: 128
        ).apply {
            gravity = Gravity.CENTER
            // The 12dp side margins leave a strip of the gradient visible on both sides of the
            // panel.
            setMargins(dpToPx(12f), 0, dpToPx(12f), 0)  // horizontal padding: 12
        })

        // "NETAPPS" label (top-left)
        val netappsLabel = TextView(context).apply {
            text = "NETAPPS"
            setTextColor(Color.WHITE)
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        cardContainer.addView(netappsLabel, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.START or Gravity.TOP
            setMargins(dpToPx(16f), dpToPx(14f), 0, 0)
        })

        // Brand icon (top-right)
        brandIconView = CardBrandIconView(context).apply {
            setBrand(CardBrand.UNKNOWN)
        }

        // The icon gets a fixed 40x26dp slot, so it takes the same space whatever brand is set.
        cardContainer.addView(brandIconView, LayoutParams(
            dpToPx(40f),
            dpToPx(26f)
        ).apply {
            gravity = Gravity.END or Gravity.TOP
            setMargins(0, dpToPx(12f), dpToPx(16f), 0)
        })

        // Bottom section: card number + name + date
        val bottomStack = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Card number (monospace font)
        cardNumberLabel = TextView(context).apply {
            // This placeholder has the same 19-character shape that update() produces: 16 digits
            // in four groups of four.
            text = "0000 0000 0000 0000"
            setTextColor(Color.WHITE)
            textSize = 14f
            // With a monospace face every digit has the same width, so the grouped number keeps
            // its width as the digits change.
            typeface = Typeface.create("monospace", Typeface.NORMAL)
        }

        bottomStack.addView(cardNumberLabel, LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = dpToPx(8f)
        })

        // Name and date row
        val nameRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }

        cardNameLabel = TextView(context).apply {
            text = "Name on card"
            setTextColor(Color.parseColor("#D9FFFFFF"))  // whiteOpacity: 0.85
            textSize = 10f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }

        nameRow.addView(cardNameLabel, LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ))

        cardDateLabel = TextView(context).apply {
            text = "MM/YY"
            setTextColor(Color.parseColor("#D9FFFFFF"))  // whiteOpacity: 0.85
            textSize = 10f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }

        nameRow.addView(cardDateLabel, LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // The name and date both wrap their content, so the date sits 12dp after the end of
            // the name; a longer name pushes the date further right.
            marginStart = dpToPx(12f)
        })

        bottomStack.addView(nameRow)

        cardContainer.addView(bottomStack, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // Anchored at bottom-start, with 16dp side margins and 14dp above the panel's bottom
            // edge.
            gravity = Gravity.START or Gravity.BOTTOM
            setMargins(dpToPx(16f), 0, dpToPx(16f), dpToPx(14f))
        })
    }

    /**
     * Update card display
     *
     * @param cardNumber Card number, with or without spaces
     * @param cardName Name on card
     * @param cardDate Expiry date
     * @param brand Card brand
     */
    fun update(
        cardNumber: String,
        cardName: String,
        cardDate: String,
        brand: CardBrand = CardBrand.UNKNOWN
    ) {
        // Pad to 16 digits and group by 4
        val cleaned = cardNumber.replace(" ", "")
        // Only spaces are removed, so any other separator stays in the string. Short input is
        // padded with '0', for example "4111 11" becomes "4111110000000000". Input already 16 or
        // more characters long is not padded.
        val paddedRaw = cleaned.padEnd(16, '0')
        // Splits the string into 4-character chunks, keeping a short last chunk, and joins them
        // with spaces: "4111110000000000" becomes "4111 1100 0000 0000".
        val formatted = paddedRaw.windowed(4, 4, true).joinToString(" ")

        // The cap of 19 characters keeps at most 16 characters plus 3 spaces. A 19-digit input
        // gives "1234 5678 9012 3456 789", which is cut to "1234 5678 9012 3456". Empty input
        // shows "0000 0000 0000 0000".
        cardNumberLabel.text = formatted.take(19)
        // An empty name or date brings back the same placeholder text that init set.
        cardNameLabel.text = cardName.ifEmpty { "Name on card" }
        cardDateLabel.text = cardDate.ifEmpty { "MM/YY" }
        // The brand defaults to UNKNOWN, so a call without a brand resets the icon to the state it
        // had at construction.
        brandIconView.setBrand(brand)
    }
}
