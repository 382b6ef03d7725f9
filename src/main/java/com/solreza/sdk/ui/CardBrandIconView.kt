/*
 * A small brand badge: the brand's display name in white on a rounded, solid shape whose colour
 * tells the brands apart. setBrand redraws both, so the badge follows the number being typed.
 */
package com.solreza.sdk.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import com.solreza.sdk.utils.CardBrand
import com.solreza.sdk.utils.dpToPx

class CardBrandIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        textSize = 8f
        maxLines = 1
        setTextColor(Color.WHITE)
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    fun setBrand(brand: CardBrand) {
        text = brand.displayName
        background = GradientDrawable().apply {
            setColor(brandColor(brand))
            cornerRadius = dpToPx(4f).toFloat()
        }
    }

    private fun brandColor(brand: CardBrand): Int = when (brand) {
        CardBrand.VISA -> Color.parseColor("#1A1F71")
        CardBrand.MASTERCARD -> Color.parseColor("#C8102E")
        CardBrand.VERVE -> Color.parseColor("#00425F")
        CardBrand.AMERICAN_EXPRESS -> Color.parseColor("#2E77BC")
        CardBrand.DISCOVER -> Color.parseColor("#B85400")
        CardBrand.UNIONPAY -> Color.parseColor("#007B5F")
        CardBrand.UNKNOWN -> Color.parseColor("#6C757D")
    }
}
