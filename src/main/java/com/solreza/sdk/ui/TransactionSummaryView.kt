/*
 * Builds a payment summary card in code: an optional test-mode banner above a rounded row, with a
 * circular logo and business name on the left and narration, product, a "Total Pay" caption and
 * the amount stacked on the right. The init block creates the fixed layout once. configure fills
 * it in and may be called again, because it clears and rebuilds the right-hand stack each time. A
 * logo URL starts loadImage, which fetches and decodes the bitmap on a background thread and sets
 * it on the main thread; with no URL, a letter placeholder shows instead.
 */
package com.solreza.sdk.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx
import java.net.URL
import java.util.concurrent.Executors

class TransactionSummaryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    
    /**
     * Fills logoFrame and shows the downloaded bitmap.
     */
    private val logoImage = ImageView(context)
    /**
     * Placeholder letter drawn over logoImage, because it is added to logoFrame afterwards; configure
     * hides it when a logo URL is given.
     */
    private val lblLogo = TextView(context)
    private val logoFrame = FrameLayout(context)
    private val lblBusinessName = TextView(context)
    /**
     * Gets no children in init; configure adds them in display order on every call.
     */
    private val stackProduct = LinearLayout(context)
    private val lblNarration = TextView(context)
    private val lblProductName = TextView(context)
    private val lblTotalPayTitle = TextView(context)
    private val lblAmount = TextView(context)
    /**
     * Starts hidden, and configure shows it only when isTest is true.
     */
    private val testBanner = TextView(context)

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Test Mode Banner
        testBanner.apply {
            text = "⚠ Test Mode"
            textSize = 11f
            setTextColor(Theme.Colors.testBannerText)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(dpToPx(12f), dpToPx(6f), dpToPx(12f), dpToPx(6f))
            val bg = GradientDrawable().apply {
                setColor(Theme.Colors.testBannerBg)
                setStroke(dpToPx(1f), Theme.Colors.testBannerBorder)
                cornerRadius = dpToPx(6f).toFloat()
            }
            background = bg
            visibility = View.GONE
        }
        val testBannerParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dpToPx(8f)
        }
        // Added before outerContainer, so the banner sits above the card.
        addView(testBanner, testBannerParams)

        // Outer Horizontal Container
        val outerContainer = LinearLayout(context).apply {
            orientation = HORIZONTAL
            val bg = GradientDrawable().apply {
                setColor(Theme.Colors.backgroundAlt)
                cornerRadius = dpToPx(8f).toFloat()
                setStroke(dpToPx(1f), Theme.Colors.backgroundAlt)
            }
            background = bg
            setPadding(dpToPx(8f), dpToPx(8f), dpToPx(8f), dpToPx(8f))
        }
        addView(outerContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Left Side (Logo + Name)
        val leftSide = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // Width 0 with weights 0.57 and 0.43 splits the row's width between the two sides, about
        // 57% to 43%.
        outerContainer.addView(leftSide, LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.57f))

        leftSide.addView(logoFrame, LayoutParams(dpToPx(Theme.Sizes.LOGO_SIZE.toFloat()), dpToPx(Theme.Sizes.LOGO_SIZE.toFloat())).apply { gravity = Gravity.CENTER_HORIZONTAL })

        logoImage.apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            val bg = GradientDrawable().apply {
                setColor(Theme.Colors.primary)
                // 32.5dp is half of the 65dp logoFrame, so the background is a circle, and
                // clipToOutline trims the bitmap to that circle.
                cornerRadius = dpToPx(32.5f).toFloat()
            }
            background = bg
            clipToOutline = true
        }
        logoFrame.addView(logoImage, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        lblLogo.apply {
            text = "N"
            textSize = 24f
            setTextColor(Theme.Colors.white)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        logoFrame.addView(lblLogo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        lblBusinessName.apply {
            textSize = Theme.FontSizes.BUSINESS_NAME
            setTextColor(Theme.Colors.textLight)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            maxLines = 1
        }
        leftSide.addView(lblBusinessName, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPx(5f)
        })

        // Right Side (Narration + Product + Amount)
        stackProduct.apply {
            orientation = VERTICAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        outerContainer.addView(stackProduct, LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.43f).apply {
            gravity = Gravity.CENTER_VERTICAL
        })

        lblNarration.apply {
            textSize = 12f
            setTextColor(Theme.Colors.textLight)
            gravity = Gravity.END
        }

        lblProductName.apply {
            textSize = 13f
            setTextColor(Theme.Colors.textLight)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.END
        }

        lblTotalPayTitle.apply {
            text = "Total Pay"
            textSize = 12f
            setTextColor(Theme.Colors.textLight)
            gravity = Gravity.END
        }

        lblAmount.apply {
            textSize = Theme.FontSizes.PRODUCT_AMOUNT
            setTextColor(Theme.Colors.textLight)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.END
        }
    }

    fun configure(businessName: String, narration: String?, productName: String?, amount: String, logoURL: String? = null, isTest: Boolean = false) {
        lblBusinessName.text = businessName
        
        // The right-hand labels are reused, and a view can have only one parent, so they must be
        // removed before being added again. Without this, addView would throw, and repeated calls
        // would stack duplicate rows.
        stackProduct.removeAllViews()
        // Narration and product come in three cases. With narration, a bold 13sp product line
        // follows it. Without narration, the product gets a new, plain 12sp TextView. With
        // neither, only the total rows remain. For example, narration "Order 42" with a null
        // product gives: narration, "Total Pay", amount.
        if (!narration.isNullOrEmpty()) {
            lblNarration.text = narration
            stackProduct.addView(lblNarration, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
            if (!productName.isNullOrEmpty()) {
                lblProductName.text = productName
                stackProduct.addView(lblProductName, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
            }
        } else {
            if (!productName.isNullOrEmpty()) {
                // A new view is built on each call here, and the next removeAllViews discards it.
                val lblProdDirect = TextView(context).apply {
                    text = productName
                    textSize = Theme.FontSizes.PRODUCT_LABEL
                    setTextColor(Theme.Colors.textLight)
                    gravity = Gravity.END
                }
                stackProduct.addView(lblProdDirect, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
            }
        }
        
        // The caption and amount are always added last, so they end the stack in every case.
        stackProduct.addView(lblTotalPayTitle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
        lblAmount.text = amount
        stackProduct.addView(lblAmount, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })

        // An empty string counts as no URL and shows the placeholder letter.
        if (!logoURL.isNullOrEmpty()) {
            lblLogo.visibility = View.GONE
            loadImage(logoURL)
        } else {
            lblLogo.visibility = View.VISIBLE
            // Clears any bitmap set by an earlier call, so an old logo never shows behind the
            // placeholder, and one still loading is no longer wanted.
            logoImage.setImageBitmap(null)
            logoImage.tag = null
        }

        // Test Mode Banner
        testBanner.visibility = if (isTest) View.VISIBLE else View.GONE
    }

    private fun loadImage(urlStr: String) {
        // Each call creates its own single-thread executor, shut down once its one task ends.
        // Network I/O must stay off the main thread, where Android throws
        // NetworkOnMainThreadException. The tag marks the logo this view still wants.
        logoImage.tag = urlStr
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val url = URL(urlStr)
                val bmp = url.openStream().use { BitmapFactory.decodeStream(it) }
                // Views may only be changed on the UI thread, so the result is posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    // decodeStream returns null for data it cannot decode. In that case nothing is
                    // set, and because configure already hid the placeholder, the circle shows
                    // only its primary-colour background.
                    if (logoImage.tag == urlStr) bmp?.let { logoImage.setImageBitmap(it) }
                }
            } catch (e: Exception) {
                // Loading failures are ignored; the logo stays as it is
            }
        }
        executor.shutdown()
    }
}
