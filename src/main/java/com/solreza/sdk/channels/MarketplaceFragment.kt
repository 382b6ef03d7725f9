/*
 * Builds a payment step in code by stacking three panels in one FrameLayout: a test-mode notice,
 * the pay panel and a waiting panel, with visibility deciding which one shows. Tapping pay asks
 * the API to initiate the checkout. On success it starts server events and opens the checkout URL
 * in a full-screen dialog with a WebView. The dialog closes when the page posts a success message
 * or reaches a callback or success path, and polling then starts. If the dialog closes without
 * completion, the pay panel returns. The store and API client must be set through newInstance
 * before the view is created.
 */
package com.solreza.sdk.channels

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solreza.sdk.R
import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.core.PaymentStore
import com.solreza.sdk.models.InitiateNetAppsMarketplaceRequest
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.ui.PaymentActivity
import com.solreza.sdk.ui.PrimaryButton
import com.solreza.sdk.utils.AmountFormatter
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx

/**
 * Moniflow NetApps Marketplace payment step
 */
class MarketplaceFragment : Fragment() {

    /**
     * Assigned only in newInstance; the builders read store during onCreateView, so reading either
     * field before it is set throws UninitializedPropertyAccessException.
     */
    private lateinit var store: PaymentStore
    private lateinit var api: PaymentAPIClient

    /**
     * Set in onCreateView by a safe cast, so it is null when the host is not a PaymentActivity;
     * every startSSE, startPolling and showSuccess call through it is then skipped.
     */
    var paymentActivity: PaymentActivity? = null

    /**
     * These views are created inside the build functions and are reused by the state switches
     * below, so those builders must run before any handler touches them.
     */
    private lateinit var payButton: View
    private lateinit var errorLabel: TextView
    private lateinit var waitingTitle: TextView
    private lateinit var waitingMessage: TextView
    private lateinit var retryButton: View
    private lateinit var waitingSpinner: ProgressBar
    private lateinit var contentStack: LinearLayout
    private lateinit var waitingStack: LinearLayout
    private lateinit var testModeContainer: LinearLayout
    private lateinit var rootLayout: FrameLayout

    companion object {
        /**
         * Sets the lateinit dependencies on the fresh instance before the framework calls
         * onCreateView.
         */
        fun newInstance(store: PaymentStore, api: PaymentAPIClient) = MarketplaceFragment().apply {
            this.store = store
            this.api = api
        }
    }

    /**
     * The three panels share the same position in the FrameLayout, and later children draw on top;
     * each builder hides its own panel, so checkTestMode decides which one appears.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Captured here, not at construction, because the fragment has no activity until it is
        // attached.
        paymentActivity = activity as? PaymentActivity

        val root = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        rootLayout = root

        testModeContainer = buildTestModeView()
        contentStack = buildContentView()
        waitingStack = buildWaitingView()

        root.addView(testModeContainer)
        root.addView(contentStack)
        root.addView(waitingStack)

        // Runs after all three panels exist, because it sets the visibility of each one.
        checkTestMode()
        return root
    }

    private fun checkTestMode() {
        // When store is not live, only the notice shows and the pay flow cannot be reached;
        // otherwise the pay panel shows. The waiting panel is hidden in both cases.
        if (!store.isLive) {
            testModeContainer.visibility = View.VISIBLE
            contentStack.visibility = View.GONE
            waitingStack.visibility = View.GONE
        } else {
            testModeContainer.visibility = View.GONE
            contentStack.visibility = View.VISIBLE
            waitingStack.visibility = View.GONE
        }
    }

    private fun buildTestModeView(): LinearLayout {
        // The display name is read once and baked into the notice texts below.
        val channelName = store.getChannelDisplayName(PaymentChannel.MONIFLOW)

        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            val pad = dpToPx(24f)
            setPadding(pad, dpToPx(32f), pad, pad)

            // Test mode icon
            val iconFrame = FrameLayout(requireContext()).apply {
                background = GradientDrawable().apply {
                    setColor(0xFFE8F4FD.toInt())
                    cornerRadius = dpToPx(12f).toFloat()
                }
                layoutParams = LinearLayout.LayoutParams(dpToPx(64f), dpToPx(64f)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = dpToPx(12f)
                }
            }
            iconFrame.addView(TextView(requireContext()).apply {
                text = "⬡"
                textSize = 32f
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            })
            addView(iconFrame)

            // Title
            addView(TextView(requireContext()).apply {
                text = "$channelName Not Available in Test Mode"
                textSize = 16f
                setTextColor(Theme.Colors.text)
                gravity = Gravity.CENTER
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(8f) }
            })

            // Description
            addView(TextView(requireContext()).apply {
                text = "$channelName payments are only available in live mode. To test this payment channel, please use a live API key."
                textSize = 12f
                setTextColor(Theme.Colors.textMuted)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(12f) }
            })

            // Tip
            addView(TextView(requireContext()).apply {
                text = "\uD83D\uDCA1 Tip: Use card payments to test your integration in sandbox mode."
                textSize = 12f
                setTextColor(0xFF795548.toInt())
                background = GradientDrawable().apply {
                    setColor(0xFFFFF8E1.toInt())
                    // Inside the drawable's apply block the receiver is the GradientDrawable, so
                    // the call is qualified to run on the fragment.
                    cornerRadius = this@MarketplaceFragment.dpToPx(8f).toFloat()
                }
                setPadding(dpToPx(12f), dpToPx(8f), dpToPx(12f), dpToPx(8f))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            })
        }
    }

    private fun buildContentView(): LinearLayout {
        // Also read once here, so the description, the fallback button title and the instructions
        // all use the same name.
        val channelName = store.getChannelDisplayName(PaymentChannel.MONIFLOW)

        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            val pad = dpToPx(4f)
            setPadding(pad, dpToPx(24f), pad, pad)
            contentStack = this

            // Moniflow logo
            addView(ImageView(requireContext()).apply {
                setImageResource(R.drawable.moniflow_logo)
                scaleType = ImageView.ScaleType.FIT_CENTER
                adjustViewBounds = true
                layoutParams = LinearLayout.LayoutParams(dpToPx(180f), WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = dpToPx(12f)
                }
            })

            // Description
            addView(TextView(requireContext()).apply {
                text = "Complete your payment securely via $channelName checkout."
                textSize = 12f
                setTextColor(Theme.Colors.textMuted)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(12f) }
            })

            // Error label
            errorLabel = TextView(requireContext()).apply {
                textSize = 12f
                setTextColor(Theme.Colors.error)
                gravity = Gravity.CENTER
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(8f) }
            }
            addView(errorLabel)

            // Pay button
            val amount = store.config?.let { cfg ->
                AmountFormatter.format(store.responseAmount, cfg.currency)
            }
            // amount is null only when store.config is null, and the title then falls back to the
            // channel name. With a config, the title is "Pay " plus whatever AmountFormatter
            // returns for responseAmount and the currency. The title is fixed at build time.
            val payTitle = if (amount != null) "Pay $amount" else "Pay with $channelName"
            payButton = PrimaryButton.create(requireContext(), payTitle, 0)
            // The listener is attached once. The button only goes back to normal through
            // setLoading(false), either in the request callback or in resetToInitial.
            payButton.setOnClickListener { payTapped() }
            addView(payButton)

            // Instructions
            addInstructions(this, listOf(
                "Click the button to open the $channelName checkout.",
                "Complete the payment on the checkout page.",
                "Your payment will be confirmed automatically."
            ))
        }
    }

    private fun buildWaitingView(): LinearLayout {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            val pad = dpToPx(16f)
            setPadding(pad, dpToPx(32f), pad, pad)
            // Assigned here and again from the return value in onCreateView, so both paths point
            // at this same panel.
            waitingStack = this

            // Spinner
            waitingSpinner = ProgressBar(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(dpToPx(40f), dpToPx(40f)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = dpToPx(12f)
                }
            }
            addView(waitingSpinner)

            // Title
            waitingTitle = TextView(requireContext()).apply {
                text = "Processing..."
                textSize = 16f
                setTextColor(Theme.Colors.text)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(8f) }
            }
            addView(waitingTitle)

            // Message
            waitingMessage = TextView(requireContext()).apply {
                text = "Waiting for payment confirmation..."
                textSize = 12f
                setTextColor(Theme.Colors.textMuted)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(16f) }
            }
            addView(waitingMessage)

            // Retry button
            retryButton = PrimaryButton.create(requireContext(), "Try Again", 0)
            // Hidden at build time; showWaitingState reveals it once a checkout has been opened.
            retryButton.visibility = View.GONE
            retryButton.setOnClickListener { retryTapped() }
            addView(retryButton)
        }
    }

    /**
     * Returns silently, with no loading state or error, when there is no transaction ID or config
     * yet.
     */
    private fun payTapped() {
        val txnId = store.transactionId ?: return
        val cfg = store.config ?: return

        // Loading is switched on before the request and switched off first in the callback, so a
        // failure leaves the button tappable again.
        PrimaryButton.setLoading(payButton, true)

        val req = InitiateNetAppsMarketplaceRequest(cfg.email, null)

        // The callback is moved to the UI thread to touch views; if the fragment has no activity
        // when it arrives, the result is dropped.
        api.initiateNetAppsMarketplace(txnId, req) { result ->
            activity?.runOnUiThread {
                PrimaryButton.setLoading(payButton, false)

                result.onSuccess { response ->
                    val urlStr = response.data.checkoutUrl
                    // Server events start for the current transaction before the checkout dialog
                    // opens.
                    store.transactionId?.let { paymentActivity?.startSSE(it) }
                    openCheckout(urlStr)
                }

                result.onFailure { e ->
                    val msg = (e as? PaymentAPIError)?.message ?: "Failed to initiate payment"
                    errorLabel.text = "$msg\nYou can also try a different payment channel."
                    errorLabel.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The lint suppression covers enabling JavaScript on the checkout WebView below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun openCheckout(urlStr: String) {
        val uri = Uri.parse(urlStr)
        // Uri.parse does not throw. A relative or malformed string such as "checkout/abc" has no
        // scheme, so the error is shown and no dialog opens.
        if (uri.scheme == null) {
            errorLabel.text = "Invalid checkout URL. You can also try a different payment channel."
            errorLabel.visibility = View.VISIBLE
            return
        }

        val dialog = Dialog(requireContext(), android.R.style.Theme_Light_NoTitleBar_Fullscreen)

        // Captured by the bridge, the page callback and the dismiss listener. It must be set
        // before dismiss() so the dismiss listener skips resetToInitial.
        var paymentCompleted = false

        val dialogRoot = FrameLayout(requireContext())

        // Close button
        val closeButton = TextView(requireContext()).apply {
            text = "Cancel"
            textSize = 16f
            setTextColor(Theme.Colors.primary)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(dpToPx(16f), dpToPx(12f), dpToPx(16f), dpToPx(12f))
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END)
            // Cancel dismisses with the flag still false, so the dismiss listener returns the pay
            // panel.
            setOnClickListener { dialog.dismiss() }
        }

        // Loading overlay
        val loadingOverlay = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Theme.Colors.background)
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }
        val loadingSpinner = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(40f), dpToPx(40f)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(12f)
            }
        }
        loadingOverlay.addView(loadingSpinner)
        loadingOverlay.addView(TextView(requireContext()).apply {
            text = "Loading checkout..."
            textSize = 14f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
        })

        // WebView
        val webView = WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                // The top margin keeps the web content below the Cancel button, which sits in the
                // top-end corner of the same frame.
                topMargin = dpToPx(44f)
            }
        }

        // JavaScript bridge
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun onPaymentSuccess(data: String) {
                activity?.runOnUiThread {
                    // The flag is set first so that the dismiss on the next line does not trigger
                    // resetToInitial.
                    paymentCompleted = true
                    dialog.dismiss()
                    // showWaitingState writes the default message, so the message override must
                    // come after it.
                    showWaitingState()
                    waitingMessage.text = "Confirming payment..."
                    paymentActivity?.startPolling(false)
                }
            }
        }, "AndroidBridge")

        // Forwards only posted messages whose data has the success type. Anything else posted by
        // the page is ignored.
        val jsInjection = """
            window.addEventListener('message', function(event) {
                if (event.data && event.data.type === 'solreza:payment:success') {
                    AndroidBridge.onPaymentSuccess(JSON.stringify(event.data));
                }
            });
        """.trimIndent()

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                super.onPageFinished(view, finishedUrl)
                // The overlay is hidden after the first finished load and stays hidden for any
                // later navigations inside the dialog.
                loadingOverlay.visibility = View.GONE
                // Injected after every finished page, because a new document does not keep
                // listeners added to the previous one.
                view?.evaluateJavascript(jsInjection, null)

                // Only the path counts: a checkout's own query often carries a callback address.
                val path = finishedUrl?.let { Uri.parse(it).path }
                if (path != null && (path.contains("callback") || path.contains("success"))) {
                    paymentCompleted = true
                    dialog.dismiss()
                    // This path skips showWaitingState because openCheckout already switched to
                    // the waiting panel when the dialog opened.
                    paymentActivity?.startPolling(false)
                }
            }
        }

        // Order sets stacking: the overlay covers the WebView while it loads, and the Cancel
        // button is added last so it stays on top and can be tapped.
        dialogRoot.addView(webView)
        dialogRoot.addView(loadingOverlay)
        dialogRoot.addView(closeButton)

        dialog.setContentView(dialogRoot)
        // Every way of closing the dialog ends here. The WebView is destroyed, and the pay panel
        // returns only if neither completion signal fired.
        dialog.setOnDismissListener {
            webView.destroy()
            if (!paymentCompleted) resetToInitial()
        }
        dialog.show()
        webView.loadUrl(urlStr)
        // The switch happens behind the dialog, so the waiting panel is already showing when the
        // dialog closes after a success.
        showWaitingState()
    }

    /**
     * Always restores the default title and message and shows retry, overwriting any text set
     * earlier.
     */
    private fun showWaitingState() {
        contentStack.visibility = View.GONE
        waitingStack.visibility = View.VISIBLE
        waitingTitle.text = "Processing..."
        waitingMessage.text = "Waiting for payment confirmation..."
        retryButton.visibility = View.VISIBLE
    }

    private fun retryTapped() {
        // With no transaction ID there is nothing to check, so the flow goes straight back to the
        // pay panel.
        val txnId = store.transactionId ?: run { resetToInitial(); return }

        // Disabled while the status request is in flight so repeated taps send no duplicate
        // requests; it is re-enabled first in the callback.
        retryButton.isEnabled = false
        waitingMessage.text = "Checking payment status..."

        api.getTransaction(txnId) { result ->
            activity?.runOnUiThread {
                retryButton.isEnabled = true
                result.onSuccess { response ->
                    when {
                        // Success is checked before isTerminal, so a status that matches both goes
                        // to showSuccess. A terminal non-success status returns to the pay panel,
                        // and any other status resumes waiting with polling.
                        response.status.isSuccess() -> paymentActivity?.showSuccess()
                        response.status.isTerminal() -> resetToInitial()
                        else -> {
                            waitingMessage.text = "Waiting for payment confirmation..."
                            paymentActivity?.startPolling(false)
                        }
                    }
                }
                // A failed status lookup goes back to the pay panel rather than staying in the
                // waiting state.
                result.onFailure { resetToInitial() }
            }
        }
    }

    /**
     * Leaves errorLabel as it is, so an earlier error message stays visible when the pay panel
     * returns.
     */
    private fun resetToInitial() {
        contentStack.visibility = View.VISIBLE
        waitingStack.visibility = View.GONE
        PrimaryButton.setLoading(payButton, false)
    }

    // ─── Helpers ──────────────────────────────────────

    private fun addInstructions(parent: LinearLayout, items: List<String>) {
        // Numbers each item from one in list order: the three lines passed by buildContentView
        // become "1. …", "2. …" and "3. …".
        val stack = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dpToPx(16f) }
        }
        items.forEachIndexed { index, text ->
            stack.addView(TextView(requireContext()).apply {
                this.text = "${index + 1}. $text"
                textSize = 12f
                setTextColor(Theme.Colors.textMuted)
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(4f) }
            })
        }
        // Appended last, so the steps appear below the pay button.
        parent.addView(stack)
    }
}
