/*
 * Runs the Tap to Pay channel as a fragment built in code. The card reader is the host app's own
 * TapToPayProvider, taken from TapToPayRegistry. Pay opens a POS session on the gateway
 * (initiatePos), hands its terminal fields and retrieval reference to the provider's startPayment,
 * and waits for the provider's callback, which may arrive on any thread. A successful read hands
 * over to the host PaymentActivity's status following, paced by the session's intervalLimit and
 * queryLimit; a declined read or a reader error shows its message and lets the customer try again,
 * and a cancelled read returns to the start.
 */
package com.solreza.sdk.channels

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solreza.sdk.api.ErrorMessages
import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.core.PaymentStore
import com.solreza.sdk.models.InitiatePosRequest
import com.solreza.sdk.models.InitiatePosResponse
import com.solreza.sdk.taptopay.TapToPayCallback
import com.solreza.sdk.taptopay.TapToPayConfig
import com.solreza.sdk.taptopay.TapToPayProvider
import com.solreza.sdk.taptopay.TapToPayRegistry
import com.solreza.sdk.taptopay.TapToPayResult
import com.solreza.sdk.ui.PaymentActivity
import com.solreza.sdk.ui.PrimaryButton
import com.solreza.sdk.utils.AmountFormatter
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx

/**
 * Must be created through newInstance: store and api are lateinit and are set only there, so an
 * instance built any other way fails with an uninitialized-property error at the first read of
 * store.config in onCreateView.
 */
class TapToPayFragment : Fragment() {

    companion object {
        /**
         * The store and client are set straight onto the new instance rather than into an
         * arguments Bundle, so they do not survive a system-rebuilt fragment; PaymentActivity
         * avoids that case by never restoring saved fragments.
         */
        fun newInstance(store: PaymentStore, api: PaymentAPIClient): TapToPayFragment {
            return TapToPayFragment().apply {
                this.store = store
                this.api = api
            }
        }

        /**
         * The first text in statusLabel, and the text showStart restores after every decline,
         * error, cancel or missing reader.
         */
        private const val START_MESSAGE = "Hold the customer's card near the back of this device after tapping Pay."
    }

    private lateinit var store: PaymentStore
    private lateinit var api: PaymentAPIClient
    /**
     * Stays null when the host is not a PaymentActivity; a successful read then shows "Confirming
     * payment..." but never starts status following.
     */
    private var paymentActivity: PaymentActivity? = null

    private lateinit var statusLabel: TextView
    private lateinit var errorLabel: TextView
    /**
     * The view returned by PrimaryButton.create; PrimaryButton.setLoading toggles its busy look,
     * and a successful read hides it entirely.
     */
    private lateinit var payButton: View
    /** True from startPayment until the provider calls back; closing the sheet then cancels the read. */
    private var reading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Captured once per view creation so the provider's success callback can reach the sheet's
        // polling without another cast.
        paymentActivity = activity as? PaymentActivity
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(dpToPx(4f), dpToPx(16f), dpToPx(4f), dpToPx(4f))
        }

        val iconFrame = FrameLayout(requireContext()).apply {
            background = GradientDrawable().apply {
                setColor(0xFFE8F4FD.toInt())
                cornerRadius = dpToPx(12f).toFloat()
            }
        }
        iconFrame.addView(TextView(requireContext()).apply {
            text = "\uD83D\uDCB3"
            textSize = 28f
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The icon frame is a fixed 64dp square, and the emoji glyph fills it centred.
        root.addView(iconFrame, LinearLayout.LayoutParams(dpToPx(64f), dpToPx(64f)).apply { bottomMargin = dpToPx(12f) })

        root.addView(TextView(requireContext()).apply {
            text = "Tap to Pay"
            textSize = 16f
            setTextColor(Theme.Colors.text)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(8f) })

        statusLabel = TextView(requireContext()).apply {
            text = START_MESSAGE
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
        }
        root.addView(statusLabel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(12f) })

        errorLabel = TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(Theme.Colors.error)
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        root.addView(errorLabel, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(8f) })

        // The title is built only when the view is created, so a later change to
        // store.responseAmount does not relabel the button; with no config it reads plain "Pay".
        val payTitle = store.config?.let { "Pay ${AmountFormatter.format(store.responseAmount, it.currency)}" } ?: "Pay"
        payButton = PrimaryButton.create(requireContext(), payTitle, 0)
        payButton.setOnClickListener { payTapped() }
        root.addView(payButton)
        return root
    }

    /**
     * The one reset path for every unhappy outcome: it clears reading, so closing the sheet
     * afterwards does not cancel on the reader, and a null error hides the red label instead of
     * leaving it blank.
     */
    private fun showStart(error: String?) {
        reading = false
        PrimaryButton.setLoading(payButton, false)
        payButton.visibility = View.VISIBLE
        statusLabel.text = START_MESSAGE
        errorLabel.text = error ?: ""
        errorLabel.visibility = if (error == null) View.GONE else View.VISIBLE
    }

    /**
     * Returns without any feedback when the fragment is detached or the transaction has no
     * systemTxRef yet; the reader is checked before any gateway call, so an unavailable reader
     * never opens a POS session.
     */
    private fun payTapped() {
        val host = activity ?: return
        val systemTxRef = store.systemTxRef ?: return
        val provider = TapToPayRegistry.getProvider()
        if (provider == null || !provider.isAvailable(host)) {
            showStart("No card reader is available on this device.")
            return
        }
        errorLabel.visibility = View.GONE
        // The button stays busy through the gateway call and, on a successful session, through the
        // whole card read; only showStart clears it.
        PrimaryButton.setLoading(payButton, true)
        // The client's callback thread is not assumed, so the result hops to the UI thread; once
        // the fragment is detached, activity is null and the result is dropped.
        api.initiatePos(systemTxRef, InitiatePosRequest()) { result ->
            activity?.runOnUiThread {
                result.fold(
                    onSuccess = { session ->
                        if (session.success) startReading(session, provider)
                        else showStart(session.message.ifEmpty { ErrorMessages.TRANSACTION_FAILED })
                    },
                    onFailure = { showStart(it.message ?: ErrorMessages.NETWORK_ERROR) }
                )
            }
        }
    }

    /**
     * Uses the provider fetched in payTapped rather than asking the registry again, so the
     * availability check and the read concern the same reader.
     */
    private fun startReading(session: InitiatePosResponse, provider: TapToPayProvider) {
        val host = activity ?: return
        val config = store.config
        val terminal = session.data
        // Set before startPayment so a close that comes while the provider is still starting is
        // already treated as a running read.
        reading = true
        statusLabel.text = "Waiting for the card..."
        // Business name falls back from the config to the gateway's transaction and then to an
        // empty string; remark and cardHolderName fall back to empty strings when there is no
        // config.
        provider.startPayment(host, TapToPayConfig(
            amount = store.responseAmount,
            businessName = config?.businessName ?: store.apiTransaction?.businessName ?: "",
            terminalId = terminal.terminalId,
            partnerId = terminal.partnerId,
            mid = terminal.mid,
            institutionalCode = terminal.institutionalCode,
            remark = config?.narration ?: "",
            rrn = session.rrn,
            partnerName = terminal.partnerName,
            serialNumber = terminal.serialNumber,
            appName = terminal.appName,
            cardHolderName = config?.fullName ?: ""
        ), object : TapToPayCallback {
            override fun onSuccess(result: TapToPayResult) {
                activity?.runOnUiThread {
                    // onSuccess also carries declines: a result with success false resets with the
                    // reader's own message, or a fixed one when that message is empty.
                    if (!result.success) {
                        showStart(result.responseMessage.ifEmpty { "The card was declined." })
                        return@runOnUiThread
                    }
                    // Cleared before polling starts, because the card has been read and closing
                    // the sheet must now stop the poller rather than cancel on the reader.
                    reading = false
                    payButton.visibility = View.GONE
                    statusLabel.text = "Confirming payment..."
                    // For example, intervalLimit 5000 and queryLimit 12 replace the sheet's poller
                    // with TransactionPoller(api, 5000L, 12).
                    paymentActivity?.startPolling(session.intervalLimit.toLong(), session.queryLimit)
                }
            }

            override fun onError(message: String) {
                activity?.runOnUiThread { showStart(message) }
            }

            override fun onCancelled() {
                // A cancelled read passes null, so any earlier error text is hidden as well.
                activity?.runOnUiThread { showStart(null) }
            }
        })
    }

    /** Called as the sheet closes: a read still running is cancelled on the reader. */
    fun cancelRunningPayment() {
        // The guard makes the call a no-op unless a read is in progress, so the provider's
        // cancelPayment is never called when no read is running.
        if (!reading) return
        reading = false
        TapToPayRegistry.getProvider()?.cancelPayment()
    }
}
