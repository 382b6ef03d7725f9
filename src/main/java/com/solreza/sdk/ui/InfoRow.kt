/*
 * Shows a small muted label stacked over a larger value. The label is fixed at construction. Only
 * the value view is kept, and setValue() and setHighlighted() change it independently: one changes
 * the text, the other changes the size, weight and colour.
 */
package com.solreza.sdk.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx

/**
 * InfoRow - Reusable label/value row with vertical layout
 */
class InfoRow(
    context: Context,
    label: String,
    value: String
) : LinearLayout(context) {

    private val valueText: TextView

    init {
        orientation = VERTICAL
        // The row sets its own full-width layout params, so a parent that adds it without params
        // keeps the row at full width.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // Label
        val labelView = TextView(context).apply {
            text = label
            textSize = 10f
            setTextColor(Theme.Colors.textMuted)
        }
        addView(labelView)

        // Value
        valueText = TextView(context).apply {
            text = value
            textSize = 14f
            setTextColor(Theme.Colors.text)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        addView(valueText, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            // This leaves a 2dp gap between the label and the value.
            topMargin = dpToPx(2f)
        })
    }

    /**
     * Update value text
     */
    fun setValue(newValue: String) {
        valueText.text = newValue
    }

    /**
     * Set highlighted state (primary color)
     *
     * @param highlighted Whether to highlight the value
     */
    fun setHighlighted(highlighted: Boolean) {
        // Turning the highlight off sets the 14sp size and the plain text colour again, so the
        // unhighlighted look matches the look after construction. Turning it on gives 16sp bold in
        // the primary colour.
        valueText.apply {
            textSize = if (highlighted) 16f else 14f
            typeface = if (highlighted) {
                Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            } else {
                Typeface.DEFAULT
            }
            setTextColor(if (highlighted) Theme.Colors.primary else Theme.Colors.text)
        }
    }
}
