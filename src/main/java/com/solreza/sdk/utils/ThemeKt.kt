/*
 * Adds dp-to-pixel and sp-to-pixel converters on Context, View and Fragment. Every variant routes
 * to the Context version, which scales by the display metrics.
 */
@file:JvmName("ThemeKt")

package com.solreza.sdk.utils

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment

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
