/*
 * Builds the SDK's buttons in code: a rounded box holding a centred title and a hidden spinner,
 * sized for a vertical LinearLayout. Style 0 is the filled primary button; any other style is the
 * lighter outlined kind used for Retry and Cancel. Both colours come from state lists, so a
 * disabled button reads grey. setLoading swaps the title for the spinner and disables the button
 * until it is switched off again.
 */
package com.solreza.sdk.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx
import com.solreza.sdk.utils.setTextSizeSp

object PrimaryButton {

    private val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf())

    fun create(context: Context, title: String, style: Int): View {
        val filled = style == 0
        val button = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = context.dpToPx(Theme.CornerRadius.BUTTON).toFloat()
                color = ColorStateList(states, intArrayOf(
                    if (filled) Theme.Colors.primary else Theme.Colors.backgroundAlt,
                    Theme.Colors.borderLight
                ))
                if (!filled) setStroke(context.dpToPx(1f), Theme.Colors.primary)
            }
            isClickable = true
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, context.dpToPx(Theme.Sizes.BUTTON_HEIGHT.toFloat()))
        }
        button.addView(TextView(context).apply {
            text = title
            setTextSizeSp(Theme.FontSizes.BUTTON)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(ColorStateList(states, intArrayOf(
                if (filled) Theme.Colors.white else Theme.Colors.primary,
                Theme.Colors.textMuted
            )))
            isDuplicateParentStateEnabled = true
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val spinnerSize = context.dpToPx(24f)
        button.addView(ProgressBar(context).apply { visibility = View.GONE },
            FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER))
        return button
    }

    fun setLoading(button: View, loading: Boolean) {
        val frame = button as FrameLayout
        frame.getChildAt(0).visibility = if (loading) View.INVISIBLE else View.VISIBLE
        frame.getChildAt(1).visibility = if (loading) View.VISIBLE else View.GONE
        frame.isEnabled = !loading
    }
}
