/*
 * The payment sheet. It takes the config that PaymentSDK.present left in pendingConfig, starts the
 * transaction on the gateway and shows a bottom sheet built in code over a dim backdrop: drag
 * handle and close control, the transaction summary, one tab per available channel and the chosen
 * channel's fragment below them. It owns the session's PaymentStore and TransactionPoller and
 * listens to both: poller updates go into the store, and the store's final result shows on the
 * result view and reaches the host through PaymentSDK.listener. The channel fragments call back
 * into it for the loading overlay and for status following.
 */
package com.solreza.sdk.ui

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.api.ErrorMessages
import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.channels.BankTransferFragment
import com.solreza.sdk.channels.CardPaymentFragment
import com.solreza.sdk.channels.MarketplaceFragment
import com.solreza.sdk.channels.PayAttitudeFragment
import com.solreza.sdk.channels.TapToPayFragment
import com.solreza.sdk.channels.USSDPaymentFragment
import com.solreza.sdk.core.PaymentStore
import com.solreza.sdk.core.PaymentStoreListener
import com.solreza.sdk.core.TransactionPoller
import com.solreza.sdk.models.InitiateTransactionRequest
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.models.PaymentConfig
import com.solreza.sdk.models.PaymentResult
import com.solreza.sdk.models.PaymentStatus
import com.solreza.sdk.models.PaymentStep
import com.solreza.sdk.models.SelectChannelRequest
import com.solreza.sdk.models.TransactionDetailsResponse
import com.solreza.sdk.models.TransactionStatus
import com.solreza.sdk.taptopay.TapToPayRegistry
import com.solreza.sdk.utils.AmountFormatter
import com.solreza.sdk.utils.DeviceFingerprint
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx
import com.solreza.sdk.utils.setTextSizeSp
import java.util.UUID

/**
 * The activity registers itself as the store's listener, and every path that ends the payment
 * arrives in onCompleted.
 */
class PaymentActivity : FragmentActivity(), PaymentStoreListener {

    companion object {
        /** Set by PaymentSDK.present just before it starts this activity. */
        internal var pendingConfig: PaymentConfig? = null
    }

    /**
     * One store per activity instance; the channel fragments receive this same instance through
     * their factories.
     */
    private val store = PaymentStore()
    private val api = PaymentAPIClient.shared
    /**
     * A var because the Tap to Pay form of startPolling swaps in a differently paced poller, and
     * each new poller must be given pollerListener again.
     */
    private var poller = TransactionPoller(api)
    private lateinit var config: PaymentConfig

    /**
     * The generated id of the frame that holds the channel fragment; showChannel and closeTapped
     * both look the fragment up by it.
     */
    private val contentId = View.generateViewId()
    private lateinit var sheet: LinearLayout
    private lateinit var summaryView: TransactionSummaryView
    private lateinit var tabScroll: HorizontalScrollView
    private lateinit var tabStrip: LinearLayout
    private lateinit var contentScroll: ScrollView
    private lateinit var errorView: LinearLayout
    private lateinit var errorLabel: TextView
    private lateinit var loadingOverlay: LinearLayout
    private lateinit var loadingLabel: TextView
    /**
     * Once true, later completions are ignored, so the host hears the end of the payment only
     * once.
     */
    private var resultShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // No saved fragments are handed back: the system would rebuild them without the store,
        // client, texts and listeners their factories give, so a recreated sheet starts afresh.
        super.onCreate(null)
        // With no pending config the activity finishes before any view or field is set up;
        // onDestroy still works because the poller is created in its field initializer.
        config = pendingConfig ?: run { finish(); return }
        PaymentSDK.debugMode = config.debugMode
        api.initialize(config.publicKey)
        // The listeners are attached before store.initialize and before the first gateway call.
        store.listener = this
        poller.listener = pollerListener
        store.initialize(config)
        // Must come before initiateTransaction, which uses the lateinit errorView and loading
        // views that buildRoot creates.
        setContentView(buildRoot())
        // Back goes through closeTapped, so it cancels a running payment exactly as the close
        // control does rather than simply finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = closeTapped()
        })
        initiateTransaction()
    }

    /** A Tap to Pay provider may start an activity of its own; its result goes back to the provider. */
    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded whatever its request code; the provider decides whether it is
        // one of its own.
        TapToPayRegistry.getProvider()?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Stops any polling still running so no update reaches a destroyed activity.
        poller.stopPolling()
        super.onDestroy()
    }

    // MARK: - Building the sheet

    private fun buildRoot(): View {
        // The root fills the screen with the dim overlay colour, and the sheet frame sits at its
        // bottom edge at its own height.
        val root = FrameLayout(this).apply { setBackgroundColor(Theme.Colors.overlay) }
        val corner = dpToPx(Theme.CornerRadius.MODAL_MOBILE).toFloat()
        val sheetFrame = FrameLayout(this).apply {
            background = GradientDrawable().apply {
                setColor(Theme.Colors.background)
                // The eight values are x/y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners, so only the top two corners are rounded.
                cornerRadii = floatArrayOf(corner, corner, corner, corner, 0f, 0f, 0f, 0f)
            }
        }
        root.addView(sheetFrame, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        val pad = dpToPx(Theme.Spacing.MD)
        sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A 240dp minimum gives the loading overlay room while the sheet is still empty at
            // start.
            minimumHeight = dpToPx(240f)
            setPadding(pad, dpToPx(Theme.Spacing.SM), pad, pad)
        }
        sheetFrame.addView(sheet, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        sheet.addView(DragHandleView.create(this), LinearLayout.LayoutParams(
            dpToPx(Theme.Sizes.DRAG_HANDLE_WIDTH.toFloat()), dpToPx(Theme.Sizes.DRAG_HANDLE_HEIGHT.toFloat())
        ).apply { gravity = Gravity.CENTER_HORIZONTAL })

        sheet.addView(TextView(this).apply {
            text = "\u2715"
            setTextSizeSp(Theme.Sizes.CLOSE_BUTTON_SIZE.toFloat())
            setTextColor(Theme.Colors.textMuted)
            setPadding(pad, 0, 0, dpToPx(Theme.Spacing.XS))
            contentDescription = "Close"
            setOnClickListener { closeTapped() }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.END })

        summaryView = TransactionSummaryView(this).apply { visibility = View.GONE }
        sheet.addView(summaryView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            bottomMargin = dpToPx(Theme.Spacing.MD)
        })

        tabStrip = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        tabScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            visibility = View.GONE
            val inset = dpToPx(Theme.Spacing.XS)
            setPadding(inset, inset, inset, inset)
            background = GradientDrawable().apply {
                setColor(Theme.Colors.sidebarBackground)
                cornerRadius = dpToPx(Theme.CornerRadius.TAB).toFloat()
            }
            addView(tabStrip)
        }
        sheet.addView(tabScroll, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            bottomMargin = dpToPx(Theme.Spacing.MD)
        })

        // The frame inside the ScrollView is the fragment container; the channel fragments are
        // placed in it by contentId.
        contentScroll = ScrollView(this).apply { addView(FrameLayout(this@PaymentActivity).apply { id = contentId }) }
        sheet.addView(contentScroll, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        errorView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(0, dpToPx(Theme.Spacing.LG), 0, 0)
        }
        errorLabel = label("", Theme.FontSizes.BODY, Theme.Colors.error)
        errorView.addView(errorLabel)
        // Retry runs the whole initiation again; without a configured transactionRef each attempt
        // sends a fresh merchantRef.
        errorView.addView(PrimaryButton.create(this, "Retry", 1).apply { setOnClickListener { initiateTransaction() } })
        // The cast relies on PrimaryButton.create having already set LinearLayout.LayoutParams on
        // the button.
        errorView.addView(PrimaryButton.create(this, "Close", 2).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(Theme.Spacing.SM)
            setOnClickListener { closeTapped() }
        })
        sheet.addView(errorView)

        loadingLabel = label("", Theme.FontSizes.BODY, Theme.Colors.textMuted)
        loadingOverlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            // Being clickable, the overlay takes the taps meant for the views under it while it is
            // shown.
            isClickable = true
            // The mask keeps the colour's RGB and caps its alpha at 0xEE; an opaque white
            // 0xFFFFFFFF becomes 0xEEFFFFFF, slightly see-through.
            setBackgroundColor(Theme.Colors.background and 0xEEFFFFFF.toInt())
            addView(ProgressBar(this@PaymentActivity))
            addView(loadingLabel)
        }
        // Below the handle and close control, so the sheet can still be closed while it waits.
        sheetFrame.addView(loadingOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
            topMargin = dpToPx(40f)
        })
        return root
    }

    private fun label(text: String, sizeSp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        setTextSizeSp(sizeSp)
        setTextColor(color)
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            bottomMargin = dpToPx(Theme.Spacing.SM)
        }
    }

    private fun buildTab(channel: PaymentChannel): View {
        val iconSize = dpToPx(Theme.Sizes.CHANNEL_ICON_MOBILE.toFloat())
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // The channel is kept in the tag so updateTabs can match each tab to
            // store.selectedChannel.
            tag = channel
            contentDescription = store.getChannelDisplayName(channel)
            val inset = dpToPx(Theme.Spacing.SM)
            setPadding(inset, dpToPx(Theme.Spacing.XS), inset, dpToPx(Theme.Spacing.XS))
            addView(TextView(this@PaymentActivity).apply {
                // The icon shows the first character of the short name; an empty short name leaves
                // the circle blank.
                text = channel.shortName.take(1)
                gravity = Gravity.CENTER
                setTextSizeSp(Theme.FontSizes.SUBTITLE)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }, LinearLayout.LayoutParams(iconSize, iconSize))
            addView(TextView(this@PaymentActivity).apply {
                text = channel.shortName
                setTextSizeSp(Theme.FontSizes.TAB_LABEL)
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            setOnClickListener { channelTapped(channel) }
        }
    }

    /** Marks the store's selected channel: a white tab with a filled icon, the rest muted. */
    private fun updateTabs() {
        // Assumes every child is a tab from buildTab, a LinearLayout with the icon at index 0 and
        // the label at 1; before showSheet there are no children and the loop does nothing.
        for (i in 0 until tabStrip.childCount) {
            val tab = tabStrip.getChildAt(i) as LinearLayout
            val selected = tab.tag == store.selectedChannel
            tab.background = if (!selected) null else GradientDrawable().apply {
                setColor(Theme.Colors.white)
                cornerRadius = dpToPx(Theme.CornerRadius.TAB).toFloat()
            }
            (tab.getChildAt(0) as TextView).apply {
                // A selected tab has a white glyph on a primary-coloured circle; the others have a
                // muted glyph on a white one.
                setTextColor(if (selected) Theme.Colors.white else Theme.Colors.textMuted)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (selected) Theme.Colors.primary else Theme.Colors.white)
                }
            }
            (tab.getChildAt(1) as TextView).setTextColor(if (selected) Theme.Colors.primary else Theme.Colors.textMuted)
        }
    }

    // MARK: - Transaction

    private fun initiateTransaction() {
        errorView.visibility = View.GONE
        showLoading("Initializing payment...")
        // Without a configured transactionRef the merchant reference is "SRZ-" followed by a
        // random UUID.
        val request = InitiateTransactionRequest(
            merchantRef = config.transactionRef ?: "SRZ-${UUID.randomUUID()}",
            amount = store.requestAmount,
            currency = config.currency.code,
            paymentChannelCode = config.defaultChannel.code,
            chargeAllocation = config.chargeAllocation.value,
            narration = config.narration,
            customerDetails = config.buildCustomerDetails(),
            deviceFingerprint = DeviceFingerprint.generate()
        )
        api.initiateTransaction(request) { result ->
            runOnUiThread {
                // If the sheet was closed while the call was pending, the result is dropped.
                if (isFinishing) return@runOnUiThread
                hideLoading()
                // On success the store is filled before showSheet reads it, and the host's onReady
                // comes only after the sheet is on screen; on failure the error view offers Retry
                // and Close.
                result.fold(
                    onSuccess = { response ->
                        store.initializeWithAPIResponse(config, response)
                        showSheet()
                        PaymentSDK.listener?.onReady()
                    },
                    onFailure = { error ->
                        errorLabel.text = error.message ?: ErrorMessages.SERVER_ERROR
                        errorView.visibility = View.VISIBLE
                    }
                )
            }
        }
    }

    private fun showSheet() {
        if (config.showTransactionSummary) {
            summaryView.configure(
                businessName = config.businessName ?: store.apiTransaction?.businessName ?: "",
                narration = config.narration,
                productName = config.productName,
                amount = AmountFormatter.format(store.responseAmount, config.currency),
                logoURL = config.logoURL,
                isTest = !store.isLive
            )
            summaryView.visibility = View.VISIBLE
        }
        // Clearing first keeps the strip from holding a second set of tabs if showSheet runs
        // again.
        tabStrip.removeAllViews()
        store.getAvailableChannels().forEach { tabStrip.addView(buildTab(it)) }
        updateTabs()
        tabScroll.visibility = View.VISIBLE
        // Falls back to the config's default channel while the store has no selection.
        showChannel(currentChannel())
    }

    private fun currentChannel(): PaymentChannel = store.selectedChannel ?: config.defaultChannel

    private fun channelTapped(channel: PaymentChannel) {
        // Tapping the tab already selected does nothing, so its fragment is not rebuilt.
        if (channel == store.selectedChannel) return
        store.selectChannel(channel)
        // The gateway is told of the switch only once a transactionId exists; the call's result is
        // ignored.
        store.transactionId?.let { api.selectChannel(SelectChannelRequest(it, channel.code)) {} }
        showChannel(channel)
    }

    private fun showChannel(channel: PaymentChannel) {
        // The when is used as an expression, so every PaymentChannel needs a branch and a new
        // channel will not compile until it has one.
        val fragment: Fragment = when (channel) {
            PaymentChannel.USSD -> USSDPaymentFragment.newInstance(store, api)
            PaymentChannel.PAYATTITUDE -> PayAttitudeFragment.newInstance(store, api)
            PaymentChannel.MONIFLOW -> MarketplaceFragment.newInstance(store, api)
            PaymentChannel.CARD -> CardPaymentFragment.newInstance(store, api)
            PaymentChannel.TRANSFER -> BankTransferFragment.newInstance(store, api)
            PaymentChannel.TAP_TO_PAY -> TapToPayFragment.newInstance(store, api)
        }
        // Each switch builds a new fragment and replace drops the old one, so anything typed in
        // the previous channel is lost.
        supportFragmentManager.beginTransaction().replace(contentId, fragment).commit()
    }

    private fun closeTapped() {
        // Once the result is on screen the host has already been told, so closing only finishes.
        if (store.currentStep == PaymentStep.RESULT) {
            finish()
            return
        }
        (supportFragmentManager.findFragmentById(contentId) as? TapToPayFragment)?.cancelRunningPayment()
        poller.stopPolling()
        store.cancelPayment()
    }

    // MARK: - Called by the channel fragments

    fun showLoading(message: String) {
        loadingLabel.text = message
        loadingOverlay.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingOverlay.visibility = View.GONE
    }

    /** Follows the store's transaction to a final status, the stream first and polls beside it. */
    fun startPolling(showLoadingOverlay: Boolean) {
        // Does nothing until the transaction has both a systemTxRef and a transactionId.
        val ref = store.systemTxRef ?: return
        val id = store.transactionId ?: return
        if (showLoadingOverlay) showLoading("Confirming payment...")
        poller.startPolling(ref, id)
    }

    /** Follows the transaction with a poller paced as the gateway asked, as a Tap to Pay session does. */
    fun startPolling(intervalMs: Long, maxAttempts: Int) {
        // The old poller is stopped before it is dropped so its updates cannot race with the new
        // one.
        poller.stopPolling()
        poller = TransactionPoller(api, intervalMs, maxAttempts).also { it.listener = pollerListener }
        // No overlay here: the Tap to Pay fragment shows its own "Confirming payment..." text.
        startPolling(false)
    }

    /** Opens the status stream early, before the payment is made; polling starts later. */
    fun startSSE(transactionId: String) {
        // Without a systemTxRef the stream is not opened.
        val ref = store.systemTxRef ?: return
        poller.startSSE(ref, transactionId)
    }

    /**
     * Stops the poller without touching the store, unlike showSuccess and the poller listener,
     * which also end the payment.
     */
    fun stopPollingOnly() = poller.stopPolling()

    /**
     * For a channel that confirms success itself: the poller is stopped first so a later update
     * cannot report a different end.
     */
    fun showSuccess() {
        poller.stopPolling()
        store.completePayment(currentChannel())
    }

    // MARK: - TransactionPoller.Listener

    /** Poller updates go into the store; a final status or a poller error ends the payment. */
    private val pollerListener = object : TransactionPoller.Listener {
        override fun onStatusUpdate(poller: TransactionPoller, status: TransactionStatus, response: TransactionDetailsResponse) {
            // The status argument is not used; the store reads everything from the full response.
            store.updateFromPollingResponse(response)
        }

        override fun onComplete(poller: TransactionPoller, response: TransactionDetailsResponse) {
            // Any final status that is not a success fails with the fixed TRANSACTION_FAILED text,
            // not the gateway's message.
            if (response.status.isSuccess()) store.completePayment(currentChannel())
            else store.failPayment(ErrorMessages.TRANSACTION_FAILED)
        }

        override fun onError(poller: TransactionPoller, error: PaymentAPIError) {
            store.failPayment(error.message)
        }
    }

    // MARK: - PaymentStoreListener

    override fun onStatusChanged(store: PaymentStore, status: PaymentStatus) {}

    override fun onStepChanged(store: PaymentStore, step: PaymentStep) {}

    /**
     * Every store update redraws the tab highlight, so a channel selected from anywhere shows on
     * the strip.
     */
    override fun onStateUpdated(store: PaymentStore) = updateTabs()

    override fun onError(store: PaymentStore, error: PaymentAPIError) {}

    override fun onCompleted(store: PaymentStore, result: PaymentResult) {
        // The stream, a poll and a channel's own check can each report the end; the host hears it once.
        if (resultShown) return
        when (result) {
            is PaymentResult.Success -> {
                showResult(true, result.payload.amount, result.payload.transactionRef, null)
                PaymentSDK.listener?.onSuccess(result.payload)
            }
            is PaymentResult.Failed -> {
                showResult(false, result.payload.amount, result.payload.transactionRef, result.payload.message)
                PaymentSDK.listener?.onFailed(result.payload)
            }
            // A cancel shows no result view; the host hears onCancel and the sheet closes at once.
            PaymentResult.Cancelled -> {
                PaymentSDK.listener?.onCancel()
                finish()
            }
        }
    }

    private fun showResult(success: Boolean, amount: Double, reference: String?, message: String?) {
        // Set before anything else, so a completion arriving while the view is built is already
        // ignored.
        resultShown = true
        poller.stopPolling()
        hideLoading()
        // The tabs, the channel content and the error view are hidden, but the transaction summary
        // stays above the result.
        tabScroll.visibility = View.GONE
        contentScroll.visibility = View.GONE
        errorView.visibility = View.GONE
        val iconSize = dpToPx(Theme.Sizes.STATUS_ICON_SIZE.toFloat())
        val resultView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        resultView.addView(TextView(this).apply {
            text = if (success) "\u2713" else "\u2715"
            gravity = Gravity.CENTER
            setTextSizeSp(Theme.FontSizes.AMOUNT * 1.5f)
            setTextColor(Theme.Colors.white)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (success) Theme.Colors.success else Theme.Colors.error)
            }
        }, LinearLayout.LayoutParams(iconSize, iconSize).apply { bottomMargin = dpToPx(Theme.Spacing.MD) })
        resultView.addView(label(if (success) "Payment Successful" else "Payment Failed", Theme.FontSizes.TITLE, Theme.Colors.text, bold = true))
        resultView.addView(label(AmountFormatter.format(amount, config.currency), Theme.FontSizes.AMOUNT, Theme.Colors.primary, bold = true))
        // The reference line is left out when it is null or empty; the message line is left out
        // only when it is null.
        if (!reference.isNullOrEmpty()) resultView.addView(label("Reference: $reference", Theme.FontSizes.CAPTION, Theme.Colors.textMuted))
        if (message != null) resultView.addView(label(message, Theme.FontSizes.BODY, Theme.Colors.textLight))
        // This Close finishes directly, as closeTapped would at the result step.
        resultView.addView(PrimaryButton.create(this, "Close", 0).apply { setOnClickListener { finish() } })
        sheet.addView(resultView)
    }
}
