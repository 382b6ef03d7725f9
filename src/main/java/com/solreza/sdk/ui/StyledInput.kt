/*
 * A labelled text field built in code: a small label, a rounded bordered EditText and an error
 * line that stays hidden until setError gives it text. setError also turns the border red, and
 * setError(null) restores it.
 */
package com.solreza.sdk.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx
import com.solreza.sdk.utils.setTextSizeSp

/**
 * The constructor is private, so instances come only from create. By then init has added the three
 * children in order: label, field, error line.
 */
class StyledInput private constructor(context: Context) : LinearLayout(context) {

    private val labelView = TextView(context)
    /**
     * Left public so callers can attach listeners to the field itself; setText and getText only
     * forward to it.
     */
    val editText = EditText(context)
    private val errorLabel = TextView(context)
    /**
     * Kept as a field because setError restyles this same drawable, which is the EditText's
     * background.
     */
    private val border = GradientDrawable()

    /**
     * Reads and writes go straight to the EditText, so the layout holds no separate copy.
     */
    var inputType: Int
        get() = editText.inputType
        set(value) { editText.inputType = value }

    init {
        orientation = VERTICAL
        // Gives the input its own full-width params with a bottom gap, so a stack of inputs in a
        // vertical LinearLayout is spaced without extra setup.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dpToPx(Theme.Spacing.SM)
        }
        labelView.setTextSizeSp(Theme.FontSizes.INPUT_LABEL)
        labelView.setTextColor(Theme.Colors.inputLabel)
        addView(labelView)

        border.cornerRadius = dpToPx(Theme.CornerRadius.INPUT).toFloat()
        border.setColor(Theme.Colors.surface)
        border.setStroke(dpToPx(1f), Theme.Colors.border)
        editText.background = border
        editText.setSingleLine(true)
        editText.setTextSizeSp(Theme.FontSizes.BODY)
        editText.setTextColor(Theme.Colors.text)
        editText.setHintTextColor(Theme.Colors.textMuted)
        // Only horizontal padding is set; the fixed field height leaves room above and below the
        // text.
        editText.setPadding(dpToPx(10f), 0, dpToPx(10f), 0)
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(Theme.Sizes.INPUT_HEIGHT.toFloat())).apply {
            topMargin = dpToPx(Theme.Spacing.XS)
        })

        errorLabel.setTextSizeSp(Theme.FontSizes.CAPTION_SMALL)
        errorLabel.setTextColor(Theme.Colors.error)
        // GONE rather than INVISIBLE, so a field without an error takes no space.
        errorLabel.visibility = View.GONE
        addView(errorLabel)
    }

    /**
     * Forwards to the inner EditText, so callers can use the field without reaching for editText.
     */
    fun setText(text: String) = editText.setText(text)

    /**
     * Returns the EditText's live Editable rather than a copy, so later typing changes what the
     * caller holds.
     */
    fun getText(): Editable? = editText.text

    fun setError(message: String?) {
        // null becomes an empty label and hides the line. An empty string, by contrast, shows a
        // blank line and still turns the border red.
        errorLabel.text = message ?: ""
        errorLabel.visibility = if (message == null) View.GONE else View.VISIBLE
        // Re-stroking the shared drawable changes the visible border in place. The width matches
        // the 1dp used in init.
        border.setStroke(dpToPx(1f), if (message == null) Theme.Colors.border else Theme.Colors.error)
    }

    companion object {
        fun create(context: Context, label: String, placeholder: String): StyledInput =
            StyledInput(context).apply {
                labelView.text = label
                editText.hint = placeholder
            }
    }
}
