/*
 * Shows a vertical list of bulleted text lines, one of which can be coloured as a warning. The
 * constructor fills the list through updateItems(). Each later call clears the list and rebuilds
 * every row, so the list always reflects only the latest items and warning index.
 */
package com.solreza.sdk.ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx

/**
 * InstructionsList - Bulleted instructions with warning support
 */
class InstructionsList(
    context: Context,
    items: List<String> = emptyList(),
    warningIndex: Int? = null
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // With an empty list nothing is built, and the view stays without children until
        // updateItems() is called.
        if (items.isNotEmpty()) {
            updateItems(items, warningIndex)
        }
    }

    /**
     * Update instructions list
     *
     * @param items List of instruction strings
     * @param warningIndex Index of item to highlight as warning (red), null for none
     */
    fun updateItems(items: List<String>, warningIndex: Int? = null) {
        // Clearing first makes each call replace the rows rather than append to them.
        removeAllViews()

        items.forEachIndexed { index, item ->
            val instructionText = TextView(context).apply {
                text = "\u2022 $item"
                textSize = 12f
                setTextColor(
                    if (warningIndex != null && warningIndex == index) {
                        Theme.Colors.error
                    } else {
                        Theme.Colors.textLight
                    }
                )
            }

            addView(instructionText, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // Every row gets a 4dp bottom margin, including the last one.
                bottomMargin = dpToPx(4f)
            })
        }
    }
}
