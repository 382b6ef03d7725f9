/*
 * Holds fixed design values: ARGB colour ints, plus spacing, corner radius, size and font numbers.
 * The numbers are in dp or sp and must go through the converters at the end of this file before
 * being applied to views.
 */
package com.solreza.sdk.utils

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment

object Theme {

    // MARK: - Colors
    object Colors {
        /**
         * Each colour is parsed once, when Colors is first accessed, into a packed ARGB int that
         * can go straight to setTextColor or setBackgroundColor.
         */
        val primary: Int = Color.parseColor("#084B83")
        val primaryDark: Int = Color.parseColor("#063A66")
        val primaryLight: Int = Color.parseColor("#0A5D9E")

        val success: Int = Color.parseColor("#28A745")
        val error: Int = Color.parseColor("#DC3545")
        val warning: Int = Color.parseColor("#FFC107")
        val info: Int = Color.parseColor("#17A2B8")

        val background: Int = Color.WHITE
        val backgroundAlt: Int = Color.parseColor("#EDF5FB")
        val surface: Int = Color.WHITE

        val text: Int = Color.parseColor("#333333")
        val textLight: Int = Color.parseColor("#555555")
        val textMuted: Int = Color.parseColor("#6C757D")

        val inputLabel: Int = Color.parseColor("#344054")
        val border: Int = Color.parseColor("#D0D5DD")
        val borderLight: Int = Color.parseColor("#E9ECEF")

        /**
         * Alpha 128 out of 255 makes this roughly half-transparent black.
         */
        val overlay: Int = Color.argb(128, 0, 0, 0)

        val sidebarBackground: Int = Color.parseColor("#F0F2F5")
        val white: Int = Color.WHITE

        val testBannerBg: Int = Color.parseColor("#FEF3C7")
        val testBannerBorder: Int = Color.parseColor("#F59E0B")
        val testBannerText: Int = Color.parseColor("#B45309")

        val dragHandle: Int = Color.parseColor("#E0E0E0")
    }

    // MARK: - Spacing (in dp)
    object Spacing {
        /**
         * These are Float dp values. For example, view.dpToPx(Spacing.MD) gives 42 px on a screen
         * with density 2.625.
         */
        const val XS: Float = 4f
        const val SM: Float = 8f
        const val MD: Float = 16f
        const val LG: Float = 24f
        const val XL: Float = 32f
    }

    // MARK: - Corner Radius (in dp)
    object CornerRadius {
        /**
         * BUTTON and MD are both 8, and CARD and MODAL are both 16, but they are separate
         * constants, so changing one leaves its twin unchanged.
         */
        const val SM: Float = 4f
        const val MD: Float = 8f
        const val LG: Float = 12f
        const val BUTTON: Float = 8f
        const val CARD: Float = 16f
        const val MODAL: Float = 16f
        const val MODAL_MOBILE: Float = 24f
        const val TAB: Float = 14f
        const val INPUT: Float = 5f
    }

    // MARK: - Sizes (in dp)
    object Sizes {
        /**
         * These are declared as Int dp, so they need toFloat() before dpToPx, as in
         * dpToPx(Sizes.BUTTON_HEIGHT.toFloat()).
         */
        const val MODAL_WIDTH: Int = 420
        const val CHANNEL_ICON_MOBILE: Int = 38
        const val LOGO_SIZE: Int = 65
        const val STATUS_ICON_SIZE: Int = 80
        const val DRAG_HANDLE_WIDTH: Int = 36
        const val DRAG_HANDLE_HEIGHT: Int = 4
        const val CLOSE_BUTTON_SIZE: Int = 17
        const val INPUT_HEIGHT: Int = 36
        const val BUTTON_HEIGHT: Int = 48
    }

    // MARK: - Font Sizes (in sp)
    object FontSizes {
        /**
         * These values are sp, meant for TextView.setTextSizeSp so text follows the user's font
         * scale. A plain setTextSize(Float) call also reads them as sp.
         */
        const val TITLE: Float = 20f
        const val SUBTITLE: Float = 16f
        const val BODY: Float = 14f
        const val CAPTION: Float = 12f
        const val CAPTION_SMALL: Float = 10f
        const val BUTTON: Float = 14f
        const val AMOUNT: Float = 24f
        const val TAB_LABEL: Float = 11f
        const val INPUT_LABEL: Float = 10f
        const val BUSINESS_NAME: Float = 13f
        const val PRODUCT_LABEL: Float = 12f
        const val PRODUCT_AMOUNT: Float = 14f
    }
}

/*
 * Adds dp-to-pixel and sp-to-pixel converters on Context, View and Fragment. Every variant routes
 * to the Context version, which scales by the display metrics.
 */

// Extension functions for dp/sp conversion

fun Context.dpToPx(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

/**
 * The Context version truncates with toInt, so 4dp at density 2.625 gives 10 px, not 10.5.
 */
fun View.dpToPx(dp: Float): Int = context.dpToPx(dp)

/**
 * requireContext throws IllegalStateException if the fragment is not attached.
 */
fun Fragment.dpToPx(dp: Float): Int = requireContext().dpToPx(dp)

fun Context.spToPx(sp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)

fun View.spToPx(sp: Float): Float = context.spToPx(sp)

fun Fragment.spToPx(sp: Float): Float = requireContext().spToPx(sp)

fun TextView.setTextSizeSp(sp: Float) = setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
