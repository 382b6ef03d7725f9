/*
 * Runs the USSD payment channel as a fragment whose whole view tree is built in code and stacked
 * in one FrameLayout, where only one of three panels is visible at a time: a test-mode notice, a
 * bank-selection panel or a code-display panel. In live mode it loads banks from PaymentAPIClient,
 * lets the user pick one through an ActionSheetFragment and requests a USSD code for the store's
 * transaction. On success it swaps to the code panel. Copy and Dial act on the displayed code, and
 * "I Have Dialed the Code" hands control to the host PaymentActivity's polling. Results are
 * written back to the shared PaymentStore (banks, selected bank, code) so other parts of the flow
 * can read them.
 */
package com.solreza.sdk.channels

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.core.PaymentStore
import com.solreza.sdk.models.InitiateUSSDCodeRequest
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.models.USSDBank
import com.solreza.sdk.ui.ActionSheetFragment
import com.solreza.sdk.ui.ActionSheetOption
import com.solreza.sdk.ui.PaymentActivity
import com.solreza.sdk.ui.PrimaryButton
import com.solreza.sdk.utils.AmountFormatter
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx

/**
 * USSD payment channel.
 *
 *  - Fetch bank list
 *  - User selects a bank from an action sheet
 *  - Tap Generate to request a USSD code for the selected bank
 *  - Display code with Copy + Dial buttons
 *  - "I Have Dialed the Code" -> polls for confirmation
 *  - Test mode shows unavailable message
 */
class USSDPaymentFragment : Fragment() {

    companion object {
        /**
         * The only way shown to supply store and api, which are lateinit and read as soon as
         * onCreateView runs; a fragment created without this factory fails on first access.
         */
        fun newInstance(store: PaymentStore, api: PaymentAPIClient): USSDPaymentFragment {
            return USSDPaymentFragment().apply {
                this.store = store
                this.api = api
            }
        }
    }

    private lateinit var store: PaymentStore
    private lateinit var api: PaymentAPIClient
    /**
     * Set by a safe cast, so it is null when the host is not a PaymentActivity; every use goes
     * through ?. and silently skips the loading overlay and polling in that case.
     */
    private var paymentActivity: PaymentActivity? = null
    /**
     * Holds the full list from the last successful load, including banks without USSD support;
     * filtering happens only when the picker opens.
     */
    private var banks = listOf<USSDBank>()
    /**
     * Null until the user picks from the action sheet; generateTapped refuses to run while it is
     * null.
     */
    private var selectedBank: USSDBank? = null

    // Views
    private lateinit var rootLayout: FrameLayout
    private lateinit var testModeContainer: LinearLayout
    private lateinit var selectionStack: LinearLayout
    private lateinit var codeStack: LinearLayout
    private lateinit var bankPickerButton: TextView
    private lateinit var generateButton: View
    private lateinit var errorLabel: TextView
    private lateinit var retryButton: View

    // Code display
    private lateinit var bankLabel: TextView
    private lateinit var ussdCodeDisplay: TextView
    private lateinit var copyCodeButton: TextView
    private lateinit var dialCodeButton: TextView
    private lateinit var amountLabel: TextView
    private lateinit var dialedButton: View

    // Polling
    private lateinit var pollingContainer: LinearLayout
    private lateinit var pollingSpinner: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Resolved here rather than in the factory because the activity is only attached once the
        // view is being created.
        paymentActivity = activity as? PaymentActivity

        rootLayout = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // The build functions assign the lateinit view fields, so they must run before the addView
        // calls and before checkTestMode, which touches those fields; loadBanks also writes to
        // errorLabel.
        buildTestModeView()
        buildSelectionView()
        buildCodeDisplayView()

        // All three panels share the same FrameLayout slot and overlap; correctness depends on
        // exactly one being VISIBLE, which checkTestMode and showUSSDCode maintain.
        rootLayout.addView(testModeContainer)
        rootLayout.addView(selectionStack)
        rootLayout.addView(codeStack)

        checkTestMode()
        return rootLayout
    }

    private fun checkTestMode() {
        // Only live mode shows the selection panel and starts the bank request; in test mode no
        // network call is made and the user sees only the notice.
        if (store.isLive) {
            testModeContainer.visibility = View.GONE
            selectionStack.visibility = View.VISIBLE
            codeStack.visibility = View.GONE
            loadBanks()
        } else {
            testModeContainer.visibility = View.VISIBLE
            selectionStack.visibility = View.GONE
            codeStack.visibility = View.GONE
        }
    }

    private fun buildTestModeView() {
        // The display name comes from the store, so the notice's heading and body text follow
        // whatever name the store gives the USSD channel.
        val channelName = store.getChannelDisplayName(PaymentChannel.USSD)
        testModeContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Starts hidden like the other panels; checkTestMode decides which one to reveal.
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dpToPx(24f), dpToPx(32f), dpToPx(24f), dpToPx(24f))
        }

        // Phone icon background
        val iconContainer = FrameLayout(requireContext()).apply {
            background = GradientDrawable().apply {
                setColor(0xFFE8F4FD.toInt())
                cornerRadius = dpToPx(12f).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(dpToPx(64f), dpToPx(64f)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(12f)
            }
        }
        iconContainer.addView(TextView(requireContext()).apply {
            text = "\uD83D\uDCF1"
            textSize = 28f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        })
        testModeContainer.addView(iconContainer)

        testModeContainer.addView(TextView(requireContext()).apply {
            text = "$channelName Not Available in Test Mode"
            textSize = 16f
            setTextColor(Theme.Colors.text)
            gravity = Gravity.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(8f)
            }
        })

        testModeContainer.addView(TextView(requireContext()).apply {
            text = "$channelName payments are only available in live mode. To test this payment channel, please use a live API key."
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(12f)
            }
        })

        testModeContainer.addView(TextView(requireContext()).apply {
            text = "\uD83D\uDCA1 Tip: Use card payments to test your integration in sandbox mode."
            textSize = 12f
            setTextColor(0xFF795548.toInt())
            background = GradientDrawable().apply {
                setColor(0xFFFFF8E1.toInt())
                cornerRadius = this@USSDPaymentFragment.dpToPx(8f).toFloat()
            }
            setPadding(dpToPx(12f), dpToPx(8f), dpToPx(12f), dpToPx(8f))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    private fun buildSelectionView() {
        selectionStack = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Hidden until checkTestMode confirms live mode.
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dpToPx(4f), dpToPx(4f), dpToPx(4f), dpToPx(4f))
        }

        selectionStack.addView(TextView(requireContext()).apply {
            text = "Select Your Bank"
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(4f)
            }
        })

        bankPickerButton = TextView(requireContext()).apply {
            text = "Choose a bank..."
            textSize = 14f
            // The grey colour marks placeholder text; selectBankTapped switches it to the normal
            // text colour once a bank is chosen.
            setTextColor(0xFFAAAAAA.toInt())
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = this@USSDPaymentFragment.dpToPx(8f).toFloat()
                setStroke(this@USSDPaymentFragment.dpToPx(1f), Theme.Colors.border)
            }
            setPadding(dpToPx(12f), dpToPx(12f), dpToPx(12f), dpToPx(12f))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(12f)
            }
            // Opening the picker does nothing until banks have loaded, because selectBankTapped
            // returns early on an empty list.
            setOnClickListener { selectBankTapped() }
        }
        selectionStack.addView(bankPickerButton)

        generateButton = PrimaryButton.create(requireContext(), "Generate USSD Code", 0).apply {
            // Stays disabled until a bank is picked, which keeps generateTapped from being reached
            // with no selection through the button.
            isEnabled = false
            setOnClickListener { generateTapped() }
        }
        selectionStack.addView(generateButton)

        // Shared by both the bank-load failure and the code-generation failure, so each writes its
        // own full message and the latest one wins.
        errorLabel = TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(Theme.Colors.error)
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(8f)
            }
        }
        selectionStack.addView(errorLabel)

        retryButton = PrimaryButton.create(requireContext(), "Retry", 2).apply {
            visibility = View.GONE
            // Retry reruns the same load, which first hides this button and the error label again.
            setOnClickListener { loadBanks() }
            (layoutParams as LinearLayout.LayoutParams).topMargin = this@USSDPaymentFragment.dpToPx(8f)
        }
        selectionStack.addView(retryButton)

        // Appended after the error and retry views, so the numbered steps sit at the bottom of the
        // panel.
        addInstructions(selectionStack, listOf(
            "Select your bank to generate a USSD code.",
            "Dial the code on your phone to complete payment."
        ))
    }

    private fun buildCodeDisplayView() {
        codeStack = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Hidden until showUSSDCode receives a code from the server.
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(dpToPx(4f), dpToPx(4f), dpToPx(4f), dpToPx(4f))
        }

        // Code display card
        val codeCard = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable().apply {
                setColor(Theme.Colors.backgroundAlt)
                cornerRadius = dpToPx(8f).toFloat()
            }
            setPadding(dpToPx(16f), dpToPx(20f), dpToPx(16f), dpToPx(20f))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(12f)
            }
        }

        bankLabel = TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(8f)
            }
        }
        codeCard.addView(bankLabel)

        ussdCodeDisplay = TextView(requireContext()).apply {
            textSize = 24f
            setTextColor(Theme.Colors.text)
            typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(12f)
            }
        }
        codeCard.addView(ussdCodeDisplay)

        // Copy + Dial buttons
        copyCodeButton = TextView(requireContext()).apply {
            text = "Copy Code"
            textSize = 12f
            setTextColor(Theme.Colors.primary)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = this@USSDPaymentFragment.dpToPx(8f).toFloat()
                setStroke(this@USSDPaymentFragment.dpToPx(1f), Theme.Colors.primary)
            }
            setPadding(dpToPx(16f), dpToPx(8f), dpToPx(16f), dpToPx(8f))
            setOnClickListener { copyTapped() }
        }

        dialCodeButton = TextView(requireContext()).apply {
            text = "Dial Code"
            textSize = 12f
            setTextColor(Color.WHITE)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(Theme.Colors.primary)
                cornerRadius = this@USSDPaymentFragment.dpToPx(8f).toFloat()
            }
            setPadding(dpToPx(16f), dpToPx(8f), dpToPx(16f), dpToPx(8f))
            setOnClickListener { dialTapped() }
        }

        // Button row
        val buttonRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        buttonRow.addView(copyCodeButton)
        // A fixed spacer 8dp wide and 1px tall that separates the Copy and Dial buttons inside the
        // row.
        buttonRow.addView(View(requireContext()).apply { layoutParams = LinearLayout.LayoutParams(dpToPx(8f), 1) })
        buttonRow.addView(dialCodeButton)
        codeCard.addView(buttonRow)

        codeStack.addView(codeCard)

        // Amount label
        amountLabel = TextView(requireContext()).apply {
            textSize = 16f
            setTextColor(Theme.Colors.textMuted)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dpToPx(12f)
            }
        }
        codeStack.addView(amountLabel)

        // "I Have Dialed the Code" button
        dialedButton = PrimaryButton.create(requireContext(), "I Have Dialed the Code", 0).apply {
            setOnClickListener { dialedTapped() }
        }
        codeStack.addView(dialedButton)

        // Polling indicator
        pollingContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // Shown only after the user confirms dialing; it replaces dialedButton in the column.
            visibility = View.GONE
            background = GradientDrawable().apply {
                setColor(Theme.Colors.backgroundAlt)
                cornerRadius = dpToPx(8f).toFloat()
            }
            setPadding(dpToPx(12f), dpToPx(12f), dpToPx(12f), dpToPx(12f))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(12f)
            }
        }
        pollingSpinner = ProgressBar(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(20f), dpToPx(20f)).apply {
                marginEnd = dpToPx(8f)
            }
        }
        pollingContainer.addView(pollingSpinner)
        pollingContainer.addView(TextView(requireContext()).apply {
            text = "Confirming payment..."
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
        })
        codeStack.addView(pollingContainer)

        addInstructions(codeStack, listOf(
            "Dial the USSD code above on your registered phone.",
            "Follow the prompts to complete the payment.",
            "Click \"I Have Dialed the Code\" after completing the transaction."
        ))
    }

    // Actions

    private fun loadBanks() {
        // The loading overlay belongs to the host activity; both error views are hidden up front
        // so a retry clears the previous failure before the new attempt.
        paymentActivity?.showLoading("Loading banks...")
        errorLabel.visibility = View.GONE
        retryButton.visibility = View.GONE

        // The callback is not assumed to arrive on the main thread, so all view work is posted
        // through runOnUiThread; if the fragment has no activity by then, the result is dropped.
        api.getUSSDBanks { result ->
            activity?.runOnUiThread {
                // The overlay is hidden before branching so it goes away on both success and
                // failure.
                paymentActivity?.hideLoading()
                // On success the list is kept locally for the picker and copied to the store. On
                // failure a non-empty PaymentAPIError message is used, and any other error type or
                // an empty message falls back to the default; for example an empty message yields
                // "Failed to load banks. Please try another channel." followed by the line about
                // trying a different channel.
                result.fold(
                    onSuccess = { bankList ->
                        banks = bankList
                        store.ussdBanks = bankList
                        errorLabel.visibility = View.GONE
                        retryButton.visibility = View.GONE
                    },
                    onFailure = { error ->
                        val message = (error as? PaymentAPIError)?.message?.ifEmpty { null }
                            ?: "Failed to load banks. Please try another channel."
                        errorLabel.text = "$message\nYou can also try a different payment channel."
                        errorLabel.visibility = View.VISIBLE
                        retryButton.visibility = View.VISIBLE
                    }
                )
            }
        }
    }

    private fun selectBankTapped() {
        // Only banks flagged as USSD-capable are offered; if none are, or the list has not loaded,
        // the tap is ignored without feedback.
        val ussdBanks = banks.filter { it.ussdSupported }
        if (ussdBanks.isEmpty()) return

        // Each option shows the bank name and carries the bank code as its value, which is how the
        // selection is mapped back below.
        val options = ussdBanks.map {
            ActionSheetOption(it.name, it.code)
        }
        // The current selection's code is passed along so the sheet can reflect the previous
        // choice; it is null on first open.
        ActionSheetFragment.show(
            childFragmentManager,
            "Select Bank",
            options,
            selectedBank?.code
        ) { option ->
            val bank = ussdBanks.first { it.code == option.value }
            // The selection is recorded locally for generateTapped and showUSSDCode, and in the
            // store for the rest of the flow; re-picking a bank overwrites both.
            selectedBank = bank
            bankPickerButton.text = bank.name
            bankPickerButton.setTextColor(Theme.Colors.text)
            generateButton.isEnabled = true
            store.selectedUssdBank = bank
        }
    }

    private fun generateTapped() {
        // Both a selected bank and a store transaction id are required; without either the tap
        // returns silently and the button never enters its loading state.
        val bank = selectedBank ?: return
        val transactionId = store.transactionId ?: return

        // Loading is switched off first thing in the callback, before the result is inspected, so
        // the button recovers on every outcome.
        PrimaryButton.setLoading(generateButton, true)

        // Only the bank code is sent; the second field of the request is always null here.
        val request = InitiateUSSDCodeRequest(bank.code, null)
        api.initiateUSSDCode(transactionId, request) { result ->
            activity?.runOnUiThread {
                PrimaryButton.setLoading(generateButton, false)
                result.fold(
                    onSuccess = { response ->
                        val code = response.data.ussdCode
                        if (code != null) {
                            showUSSDCode(code)
                        } else {
                            errorLabel.text = "${response.message ?: "Failed to generate USSD code"}\nYou can also try a different payment channel."
                            errorLabel.visibility = View.VISIBLE
                        }
                    },
                    onFailure = { error ->
                        val message = (error as? PaymentAPIError)?.message ?: "Failed to generate USSD code"
                        errorLabel.text = "$message\nYou can also try a different payment channel."
                        errorLabel.visibility = View.VISIBLE
                    }
                )
            }
        }
    }

    private fun showUSSDCode(code: String) {
        // The code is saved to the store before the panels are swapped, so other parts of the flow
        // can read it once this panel is showing.
        store.ussdCode = code
        // Hides the selection panel and reveals the code panel; there is no path shown back to
        // selection.
        selectionStack.visibility = View.GONE
        codeStack.visibility = View.VISIBLE

        // If no bank is selected the label reads just "Bank: ".
        bankLabel.text = "Bank: ${selectedBank?.name ?: ""}"
        ussdCodeDisplay.text = code

        val config = store.config
        // The amount line is filled only when the store has a config, because the currency comes
        // from it; otherwise the label keeps its empty text.
        if (config != null) {
            amountLabel.text = "Amount: ${AmountFormatter.format(store.responseAmount, config.currency)}"
        }
    }

    private fun copyTapped() {
        // Copies what is on screen rather than store.ussdCode, so the copied text matches the
        // displayed code exactly.
        val code = ussdCodeDisplay.text?.toString() ?: return
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("USSD Code", code))

        copyCodeButton.text = "Copied!"
        // The button label reverts after 2000 ms; tapping again within that time simply schedules
        // another revert.
        copyCodeButton.postDelayed({ copyCodeButton.text = "Copy Code" }, 2000)
    }

    private fun dialTapped() {
        val code = ussdCodeDisplay.text?.toString() ?: return
        // Uri.encode leaves '*' as is but escapes '#' as %23, so "*123#" becomes "tel:*123%23".
        // Without the escape the '#' would start a URI fragment and be cut off the number.
        // ACTION_DIAL only opens the dialer with the number filled in, so the user still places
        // the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(code)}"))
        startActivity(intent)
    }

    private fun dialedTapped() {
        // The button is hidden and the spinner shown before polling starts, which stops repeated
        // taps from starting polling again; the polling itself and its outcome are handled by the
        // host activity.
        dialedButton.visibility = View.GONE
        pollingContainer.visibility = View.VISIBLE
        paymentActivity?.startPolling(false)
    }

    /**
     * Builds a numbered list in its own vertical layout and appends it to the end of the parent,
     * so it must be called after the parent's other children have been added.
     */
    private fun addInstructions(parent: LinearLayout, items: List<String>) {
        val instructionsLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(16f)
            }
        }
        items.forEachIndexed { index, item ->
            instructionsLayout.addView(TextView(requireContext()).apply {
                // Numbering is 1-based from the list index, so the first item of ["Select your
                // bank…", "Dial the code…"] renders as "1. Select your bank…" and the second as
                // "2. Dial the code…".
                text = "${index + 1}. $item"
                textSize = 12f
                setTextColor(Theme.Colors.textMuted)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dpToPx(4f)
                }
            })
        }
        parent.addView(instructionsLayout)
    }
}
