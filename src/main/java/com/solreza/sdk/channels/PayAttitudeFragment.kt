/*
 * Renders the PayAttitude checkout step as three panels stacked in one FrameLayout: a test-mode
 * notice, a phone-number form and an approval waiting screen. Visibility is switched so that only
 * one panel shows at a time. The store's live flag chooses between the notice and the form when
 * the view is created. A successful initiate call swaps the form for the waiting panel, starts a
 * five-minute CountDownTimer and asks the host PaymentActivity to poll, while cancelling or
 * letting the timer expire returns to the form and stops polling. The store and API client must be
 * injected through newInstance before any view is built.
 */
package com.solreza.sdk.channels

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import android.os.Bundle
import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.core.PaymentStore
import com.solreza.sdk.models.InitiatePayattitudeRequest
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.ui.PaymentActivity
import com.solreza.sdk.ui.PrimaryButton
import com.solreza.sdk.ui.StyledInput
import com.solreza.sdk.utils.AmountFormatter
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx

/**
 * PayAttitude payment channel — PIN-based mobile payment.
 * Phone number input, PIN approval on the phone,
 * 5-minute countdown timer, status polling.
 */
class PayAttitudeFragment : Fragment() {

    companion object {
        /**
         * Only this factory assigns the lateinit store and api, so a fragment created any other
         * way throws UninitializedPropertyAccessException as soon as onCreateView reads store.
         */
        fun newInstance(store: PaymentStore, api: PaymentAPIClient): PayAttitudeFragment {
            return PayAttitudeFragment().apply {
                this.store = store
                this.api = api
            }
        }
    }

    private lateinit var store: PaymentStore
    private lateinit var api: PaymentAPIClient
    /**
     * Null when the host is not a PaymentActivity, in which case starting and stopping polling are
     * silently skipped.
     */
    private var paymentActivity: PaymentActivity? = null

    private lateinit var rootLayout: FrameLayout
    private lateinit var testModeContainer: LinearLayout
    private lateinit var inputStack: LinearLayout
    private lateinit var waitingContainer: LinearLayout
    private lateinit var phoneField: StyledInput
    private lateinit var payButton: View
    private lateinit var errorLabel: TextView
    private lateinit var waitingMessage: TextView
    private lateinit var countdownLabel: TextView
    private lateinit var cancelButton: View

    /**
     * Holds the single active countdown; startCountdown replaces it, and it is cancelled on
     * cancel, on expiry and when the view is destroyed.
     */
    private var countdownTimer: CountDownTimer? = null
    /**
     * 300,000 ms; the waiting panel's label text hard-codes 5:00 before the first tick, so the two
     * must change together.
     */
    private val countdownDurationMs = 5 * 60 * 1000L // 5 minutes

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        paymentActivity = activity as? PaymentActivity

        // The three panels overlap inside this FrameLayout, which is why the visibility switches
        // must always leave exactly one of them VISIBLE.
        rootLayout = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // The builders assign the lateinit container and view fields that the addView calls and
        // checkTestMode read next, so they must run first; each builder leaves its panel GONE.
        buildTestModeView()
        buildInputView()
        buildWaitingView()

        rootLayout.addView(testModeContainer)
        rootLayout.addView(inputStack)
        rootLayout.addView(waitingContainer)

        // Picks the visible panel only after all three exist and are attached.
        checkTestMode()
        return rootLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops later ticks from writing to countdownLabel, and stops onFinish from calling
        // cancelTapped, after the view hierarchy is torn down.
        countdownTimer?.cancel()
    }

    private fun checkTestMode() {
        // In test mode only the notice is shown, so the phone form and payTapped are unreachable;
        // live mode starts on the form.
        if (!store.isLive) {
            testModeContainer.visibility = View.VISIBLE
            inputStack.visibility = View.GONE
            waitingContainer.visibility = View.GONE
        } else {
            testModeContainer.visibility = View.GONE
            inputStack.visibility = View.VISIBLE
            waitingContainer.visibility = View.GONE
        }
    }

    private fun buildTestModeView() {
        val channelName = store.getChannelDisplayName(PaymentChannel.PAYATTITUDE)

        testModeContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val pad = dpToPx(24f)
            setPadding(pad, dpToPx(32f), pad, pad)
        }

        val iconBg = FrameLayout(requireContext()).apply {
            val bg = GradientDrawable().apply {
                setColor(0xFFE8F4FD.toInt())
                cornerRadius = dpToPx(12f).toFloat()
            }
            background = bg
            layoutParams = LinearLayout.LayoutParams(dpToPx(64f), dpToPx(64f)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(12f)
            }
        }
        val icon = TextView(requireContext()).apply {
            text = "\u23F0"
            textSize = 28f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        iconBg.addView(icon)
        testModeContainer.addView(iconBg)

        val tvTitle = TextView(requireContext()).apply {
            text = "$channelName Not Available in Test Mode"
            textSize = 16f
            setTextColor(Theme.Colors.text)
            gravity = Gravity.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(8f) }
        }
        testModeContainer.addView(tvTitle)

        val tvMessage = TextView(requireContext()).apply {
            text = "$channelName payments are only available in live mode. To test this payment channel, please use a live API key."
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(12f) }
        }
        testModeContainer.addView(tvMessage)

        val tvTip = TextView(requireContext()).apply {
            text = "\uD83D\uDCA1 Tip: Use card payments to test your integration in sandbox mode."
            textSize = 12f
            setTextColor(0xFF795548.toInt())
            background = GradientDrawable().apply {
                setColor(0xFFFFF8E1.toInt())
                cornerRadius = this@PayAttitudeFragment.dpToPx(8f).toFloat()
            }
            setPadding(dpToPx(12f), dpToPx(8f), dpToPx(12f), dpToPx(8f))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        testModeContainer.addView(tvTip)
    }

    private fun buildInputView() {
        val channelName = store.getChannelDisplayName(PaymentChannel.PAYATTITUDE)

        inputStack = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val pad = dpToPx(4f)
            setPadding(pad, pad, pad, pad)
        }

        // Phone Number field
        phoneField = StyledInput.create(requireContext(), "Phone Number", "08012345678").apply {
            inputType = InputType.TYPE_CLASS_PHONE
        }
        inputStack.addView(phoneField)

        // Pre-fill phone if available
        store.config?.phoneNumber?.let {
            // Only a non-empty configured number is copied into the field; otherwise the field
            // keeps just its hint.
            if (it.isNotEmpty()) phoneField.setText(it)
        }

        // Pay Button
        val payTitle = store.config?.let { config ->
            "Pay ${AmountFormatter.format(store.responseAmount, config.currency)}"
        } ?: "Pay with $channelName"

        // The title is "Pay" plus the response amount formatted in the config currency, falling
        // back to "Pay with <channel name>" when store.config is null.
        payButton = PrimaryButton.create(requireContext(), payTitle, 0)
        (payButton.layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(12f)
        payButton.setOnClickListener { payTapped() }
        inputStack.addView(payButton)

        // Error Label
        errorLabel = TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(Theme.Colors.error)
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(8f) }
        }
        // Stays GONE until one of payTapped's failure branches sets its text and shows it.
        inputStack.addView(errorLabel)

        // Instructions
        addInstructions(inputStack, listOf(
            "Enter your $channelName registered phone number.",
            "You will receive a notification on your phone to approve the payment."
        ))
    }

    private fun buildWaitingView() {
        val channelName = store.getChannelDisplayName(PaymentChannel.PAYATTITUDE)

        waitingContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val pad = dpToPx(16f)
            setPadding(pad, dpToPx(24f), pad, pad)
        }

        // Spinner
        val spinner = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(40f), dpToPx(40f)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(12f)
            }
        }
        waitingContainer.addView(spinner)

        // Approve Payment heading
        val tvApprove = TextView(requireContext()).apply {
            text = "Approve Payment"
            textSize = 16f
            setTextColor(Theme.Colors.text)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(8f) }
        }
        waitingContainer.addView(tvApprove)

        // Waiting message (phone number hint)
        waitingMessage = TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(12f) }
        }
        waitingContainer.addView(waitingMessage)

        // Countdown label
        countdownLabel = TextView(requireContext()).apply {
            text = "Time remaining: 5:00"
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Theme.Colors.backgroundAlt)
                cornerRadius = this@PayAttitudeFragment.dpToPx(8f).toFloat()
            }
            setPadding(dpToPx(12f), dpToPx(8f), dpToPx(12f), dpToPx(8f))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(12f) }
        }
        waitingContainer.addView(countdownLabel)

        // Instructions
        addInstructions(waitingContainer, listOf(
            "Check your phone for the $channelName notification.",
            "Enter your $channelName PIN to approve the payment.",
            "Do not close this window until payment is confirmed."
        ))

        // Cancel button
        cancelButton = PrimaryButton.create(
            requireContext(), "Cancel Payment", 2
        )
        (cancelButton.layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(12f)
        cancelButton.setOnClickListener { cancelTapped() }
        waitingContainer.addView(cancelButton)
    }

    private fun payTapped() {
        // Trimmed so that surrounding spaces neither count toward the length nor reach the API.
        val phone = phoneField.getText()?.toString()?.trim() ?: ""
        // Only the length is checked: at least 10 characters after trimming. For example,
        // "0801234567" passes and "080123456" is rejected with an inline field error.
        if (phone.isEmpty() || phone.length < 10) {
            phoneField.setError("Please enter a valid phone number")
            return
        }
        phoneField.setError(null)
        // With no transaction id the method returns after clearing the field error but before any
        // loading state or request.
        val txnId = store.transactionId ?: return

        // Loading is cleared inside the UI-thread callback for both success and failure, so the
        // button is re-enabled on every outcome.
        PrimaryButton.setLoading(payButton, true)

        // The callback's UI work is posted through runOnUiThread; if the fragment no longer has an
        // activity, activity is null and the result is not shown.
        api.initiatePayattitude(
            txnId,
            InitiatePayattitudeRequest(phone, emptyMap())
        ) { result ->
            activity?.runOnUiThread {
                PrimaryButton.setLoading(payButton, false)
                result.onSuccess { response ->
                    if (response.success) {
                        // The waiting panel and countdown come up before polling starts, and only
                        // when the response reports success; an earlier attempt's error goes.
                        errorLabel.visibility = View.GONE
                        showWaiting(phone)
                        paymentActivity?.startPolling(false)
                    } else {
                        // A response that reports failure shows its own message, or a generic one
                        // when the message is null, plus a hint to switch channel.
                        val msg = response.message ?: "Failed to initiate payment"
                        errorLabel.text = "$msg\nYou can also try a different payment channel."
                        errorLabel.visibility = View.VISIBLE
                    }
                }
                result.onFailure { err ->
                    val msg = (err as? PaymentAPIError)?.message
                    val base = if (msg.isNullOrEmpty()) "Failed to initiate payment. Please try again." else msg
                    errorLabel.text = "$base\nYou can also try a different payment channel."
                    errorLabel.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun showWaiting(phone: String) {
        inputStack.visibility = View.GONE
        waitingContainer.visibility = View.VISIBLE
        // Shows only the last four characters, for example "08012345678" gives "5678"; because
        // validation requires at least ten characters, this is always four.
        val maskedPhone = phone.takeLast(4)
        waitingMessage.text = "A payment request has been sent to your phone number ending in ...$maskedPhone. Please check your phone and enter your PIN to approve."
        startCountdown()
    }

    /**
     * Shared by the cancel button and by timer expiry: it stops the timer, returns to the form
     * with the entered phone number still in place, and asks the host to stop polling.
     */
    private fun cancelTapped() {
        countdownTimer?.cancel()
        waitingContainer.visibility = View.GONE
        inputStack.visibility = View.VISIBLE
        paymentActivity?.stopPollingOnly()
    }

    private fun startCountdown() {
        // Cancelling any previous timer first keeps a second pay attempt from leaving two timers
        // writing to the same label and both firing cancelTapped.
        countdownTimer?.cancel()
        // Ticks every 1000 ms across countdownDurationMs, and onTick runs on the thread that
        // created the timer.
        countdownTimer = object : CountDownTimer(countdownDurationMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: 125,000 ms remaining gives minutes 2 and seconds 5, shown as "2:05";
                // seconds are zero-padded to two digits but minutes are not.
                val minutes = millisUntilFinished / 60000
                val seconds = (millisUntilFinished % 60000) / 1000
                countdownLabel.text = "Time remaining: $minutes:${String.format("%02d", seconds)}"
            }

            override fun onFinish() {
                // Expiry is handled exactly like a user cancel, so the user lands back on the form
                // and polling stops.
                cancelTapped()
            }
        }.start()
    }

    /**
     * Appends the items as one block with a 16 dp top margin and numbers them from 1, for example
     * "1. Enter your ...".
     */
    private fun addInstructions(parent: LinearLayout, items: List<String>) {
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(16f) }
        }
        items.forEachIndexed { i, text ->
            container.addView(TextView(requireContext()).apply {
                this.text = "${i + 1}. $text"
                textSize = 12f
                setTextColor(Theme.Colors.textMuted)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dpToPx(4f) }
            })
        }
        parent.addView(container)
    }
}
