/*
 * Runs the bank transfer channel as a fragment whose view tree is built in code, with two panels
 * stacked in one FrameLayout: the provider choice and the issued account. It loads the transfer
 * providers, preselects the one whose one-time accounts succeed most often and, when there are
 * several, lets the customer pick another through an ActionSheetFragment. initiateBankTransfer then
 * issues a one-time account, shown as InfoRows with an InstructionsList that warns of its expiry,
 * and the status stream opens at once. "I have sent the money" hands over to the host
 * PaymentActivity's status following. A failed load or initiation shows its message with Retry.
 */
package com.solreza.sdk.channels

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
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
import com.solreza.sdk.models.BankTransferProviderResponse
import com.solreza.sdk.models.InitiateBankTransferRequest
import com.solreza.sdk.models.InitiateBankTransferResponse
import com.solreza.sdk.ui.ActionSheetFragment
import com.solreza.sdk.ui.ActionSheetOption
import com.solreza.sdk.ui.InfoRow
import com.solreza.sdk.ui.InstructionsList
import com.solreza.sdk.ui.PaymentActivity
import com.solreza.sdk.ui.PrimaryButton
import com.solreza.sdk.utils.AmountFormatter
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Keeps its selections and the issued account in the shared PaymentStore, not in fields of its
 * own. The views below exist only after onCreateView, which also starts the provider load.
 */
class BankTransferFragment : Fragment() {

    companion object {
        /**
         * store and api are lateinit and are set only here. onCreateView reads them, so the
         * fragment must be built through this method; reading them unset throws.
         */
        fun newInstance(store: PaymentStore, api: PaymentAPIClient): BankTransferFragment {
            return BankTransferFragment().apply {
                this.store = store
                this.api = api
            }
        }
    }

    private lateinit var store: PaymentStore
    private lateinit var api: PaymentAPIClient
    /**
     * Null when the host is not a PaymentActivity. Every loading, status-stream and polling call
     * made through it is then skipped.
     */
    private var paymentActivity: PaymentActivity? = null

    /**
     * selectionStack and accountStack share one FrameLayout. accountStack stays GONE until
     * showAccount hides selectionStack and shows it, so only one panel is visible at a time.
     */
    private lateinit var selectionStack: LinearLayout
    private lateinit var providerButton: TextView
    /**
     * Stays disabled until selectProvider runs, so an account cannot be requested before a
     * provider is chosen.
     */
    private lateinit var accountButton: View
    private lateinit var errorLabel: TextView
    private lateinit var retryButton: View
    private lateinit var accountStack: LinearLayout
    /** What Retry repeats: the provider load or the account request, whichever failed last. */
    private var retryAction: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Resolved on each onCreateView, because the fragment may be attached to a host of any
        // type.
        paymentActivity = activity as? PaymentActivity
        val root = FrameLayout(requireContext()).apply { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT) }

        selectionStack = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(4f), dpToPx(4f), dpToPx(4f), dpToPx(4f))
        }
        selectionStack.addView(TextView(requireContext()).apply {
            text = "Pay into a one-time account at"
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
            setPadding(0, 0, 0, dpToPx(4f))
        })
        providerButton = TextView(requireContext()).apply {
            text = "Loading banks..."
            textSize = 14f
            setTextColor(Theme.Colors.text)
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                // Qualified with the fragment because, inside this apply, this is the
                // GradientDrawable.
                cornerRadius = this@BankTransferFragment.dpToPx(8f).toFloat()
                setStroke(this@BankTransferFragment.dpToPx(1f), Theme.Colors.border)
            }
            setPadding(dpToPx(12f), dpToPx(12f), dpToPx(12f), dpToPx(12f))
            // The tap does nothing when fewer than two providers are loaded; chooseProviderTapped
            // returns early.
            setOnClickListener { chooseProviderTapped() }
        }
        selectionStack.addView(providerButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(12f) })

        accountButton = PrimaryButton.create(requireContext(), "Get Account Number", 0).apply {
            isEnabled = false
            setOnClickListener { initiateTransfer() }
        }
        selectionStack.addView(accountButton)

        errorLabel = TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(Theme.Colors.error)
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(0, dpToPx(8f), 0, 0)
        }
        selectionStack.addView(errorLabel)
        retryButton = PrimaryButton.create(requireContext(), "Retry", 2).apply {
            visibility = View.GONE
            (layoutParams as LinearLayout.LayoutParams).topMargin = this@BankTransferFragment.dpToPx(8f)
            // retryAction is read when the button is tapped, so Retry runs whatever showError
            // stored most recently.
            setOnClickListener { retryAction() }
        }
        selectionStack.addView(retryButton)

        accountStack = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(dpToPx(4f), dpToPx(4f), dpToPx(4f), dpToPx(4f))
        }

        root.addView(selectionStack)
        root.addView(accountStack)
        // Runs on every onCreateView, so a view that is created again reloads the providers.
        loadProviders()
        return root
    }

    /**
     * Each call replaces retryAction, and the same label and button serve both failure kinds.
     * After a provider failure Retry reloads providers; after an account failure it requests the
     * account again.
     */
    private fun showError(message: String, retry: () -> Unit) {
        errorLabel.text = "$message\nYou can also try a different payment channel."
        errorLabel.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
        retryAction = retry
    }

    private fun hideError() {
        errorLabel.visibility = View.GONE
        retryButton.visibility = View.GONE
    }

    private fun loadProviders() {
        hideError()
        paymentActivity?.showLoading("Loading banks...")
        // The reply may arrive off the main thread, so it is moved onto the UI thread. When the
        // fragment is detached, activity is null and the reply is dropped.
        api.getBankTransferProviders { result ->
            activity?.runOnUiThread {
                // The loading overlay is hidden before the result is examined, so it closes on
                // success and on failure alike.
                paymentActivity?.hideLoading()
                result.fold(
                    onSuccess = { providers ->
                        store.bankTransferProviders = providers
                        val best = providers.maxByOrNull { it.oneTimeAccountSuccessRate ?: 0.0 }
                        if (best == null) {
                            providerButton.text = "No bank is available"
                            // The list loaded fine but is empty, so Retry repeats the whole load.
                            showError("No bank can issue an account right now.") { loadProviders() }
                        } else {
                            selectProvider(best)
                        }
                    },
                    onFailure = { showError(it.message ?: ErrorMessages.NETWORK_ERROR) { loadProviders() } }
                )
            }
        }
    }

    private fun selectProvider(provider: BankTransferProviderResponse) {
        store.selectedBankProvider = provider
        // Shows the bank name when there is one and falls back to the provider name otherwise.
        providerButton.text = provider.bankName ?: provider.providerName
        // The "(change)" hint appears only when more than one provider exists, the same case in
        // which chooseProviderTapped opens the picker.
        if (store.bankTransferProviders.size > 1) providerButton.append("  (change)")
        accountButton.isEnabled = true
    }

    private fun chooseProviderTapped() {
        val providers = store.bankTransferProviders
        if (providers.size < 2) return
        val options = providers.map { provider ->
            val rate = provider.oneTimeAccountSuccessRate?.let { "%.0f%% success".format(it * 100) }
            val time = provider.averageTimeToTransactionNotificationMs?.let { ms ->
                if (ms < 60_000) "usually noticed in ${ms / 1000} s" else "usually noticed in ${ms / 60_000} min"
            }
            ActionSheetOption(provider.bankName ?: provider.providerName, provider.providerId,
                listOfNotNull(rate, time).joinToString(" · "))
        }
        // The current provider's id is passed so the sheet can mark it. Option values come from
        // this same provider list, so first always finds the match.
        ActionSheetFragment.show(childFragmentManager, "Select Bank", options, store.selectedBankProvider?.providerId) { option ->
            selectProvider(providers.first { it.providerId == option.value })
        }
    }

    private fun initiateTransfer() {
        // With no selected provider or no system reference, the method returns and nothing on
        // screen changes.
        val provider = store.selectedBankProvider ?: return
        val reference = store.systemTxRef ?: return
        // The account name comes from the configured business name, then the transaction's
        // business name, then the customer's full name, and is empty when none is set.
        val accountName = store.config?.businessName ?: store.apiTransaction?.businessName ?: store.config?.fullName ?: ""
        // Clears any earlier error before the request, so a Retry does not leave the old message
        // showing.
        hideError()
        PrimaryButton.setLoading(accountButton, true)
        // Always asks for a one-time account, which matches the text of selectionStack's heading.
        val request = InitiateBankTransferRequest(provider.providerId, accountName, reference, "ONE_TIME")
        api.initiateBankTransfer(request) { result ->
            activity?.runOnUiThread {
                // The button stops loading before the result is handled, so after a failure it can
                // be tapped again, as can Retry.
                PrimaryButton.setLoading(accountButton, false)
                result.fold(
                    onSuccess = { showAccount(it) },
                    onFailure = { showError(it.message ?: ErrorMessages.NETWORK_ERROR) { initiateTransfer() } }
                )
            }
        }
    }

    private fun showAccount(account: InitiateBankTransferResponse) {
        store.bankTransferAccount = account
        // The status stream opens as soon as the account is issued, before the customer confirms
        // the transfer. This happens only when a transaction id is known.
        store.transactionId?.let { paymentActivity?.startSSE(it) }
        selectionStack.visibility = View.GONE
        accountStack.visibility = View.VISIBLE
        // Clears the panel so that a second issued account replaces the first instead of stacking
        // below it.
        accountStack.removeAllViews()
        // The amount is formatted in the configured currency and is empty when there is no config.
        // The same string is used in the Amount row and in the first instruction.
        val amount = store.config?.let { AmountFormatter.format(store.responseAmount, it.currency) } ?: ""

        val details = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Theme.Colors.backgroundAlt)
                cornerRadius = this@BankTransferFragment.dpToPx(8f).toFloat()
            }
            setPadding(dpToPx(16f), dpToPx(12f), dpToPx(16f), dpToPx(12f))
        }
        details.addView(spaced(InfoRow(requireContext(), "Bank", account.bankName ?: "")))
        val numberRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Weight 1 on a zero width lets the row take the free space, which keeps Copy at the right
        // edge.
        numberRow.addView(InfoRow(requireContext(), "Account Number", account.accountNumber ?: ""), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        numberRow.addView(TextView(requireContext()).apply {
            text = "Copy"
            textSize = 12f
            setTextColor(Theme.Colors.primary)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(dpToPx(12f), dpToPx(8f), 0, dpToPx(8f))
            setOnClickListener {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the raw account number, or an empty string when the reply has none.
                clipboard.setPrimaryClip(ClipData.newPlainText("Account Number", account.accountNumber ?: ""))
                text = "Copied!"
                // Posted on the label itself, so "Copied!" returns to "Copy" two seconds after
                // each tap.
                postDelayed({ text = "Copy" }, 2000)
            }
        })
        details.addView(spaced(numberRow))
        details.addView(spaced(InfoRow(requireContext(), "Account Name", account.accountName ?: "")))
        details.addView(InfoRow(requireContext(), "Amount", amount).apply { setHighlighted(true) })
        accountStack.addView(details, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(12f) })

        // warningIndex 2 marks the third line, the expiry sentence.
        accountStack.addView(InstructionsList(requireContext(), listOf(
            "Transfer exactly $amount to the account above from your bank app.",
            "Use this account for this payment only.",
            "This account expires at ${expiryTime(account.expiresAt)}."
        ), warningIndex = 2))

        val sentButton = PrimaryButton.create(requireContext(), "I have sent the money", 0)
        (sentButton.layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(12f)
        sentButton.setOnClickListener {
            // The button is hidden after the first tap, so polling cannot be started twice from
            // here. The added label stays until the host moves on.
            sentButton.visibility = View.GONE
            accountStack.addView(TextView(requireContext()).apply {
                text = "Confirming your transfer..."
                textSize = 12f
                setTextColor(Theme.Colors.textMuted)
                gravity = Gravity.CENTER
                setPadding(0, dpToPx(12f), 0, 0)
            })
            paymentActivity?.startPolling(false)
        }
        accountStack.addView(sentButton)
    }

    /**
     * Replaces any existing layout params with full width and an 8 dp bottom margin. Rows set up
     * this way must be added without params of their own.
     */
    private fun spaced(view: View): View = view.apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(8f) }
    }

    /** The expiry as local time of day, such as 2:45 PM, or as given when it is no ISO 8601 UTC time. */
    private fun expiryTime(expiresAt: String?): String {
        // A missing expiry reads as a phrase, so the sentence still makes sense.
        if (expiresAt == null) return "the end of this session"
        // The time is read as UTC. DateFormat.parse reads only the leading part that matches the
        // pattern, so any text after the seconds is not examined.
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // A string that does not match is shown exactly as received.
        val date = runCatching { parser.parse(expiresAt) }.getOrNull() ?: return expiresAt
        // Formats in the device's time zone and locale. An expiry of 13:45:00 UTC on a device at
        // UTC+1 shows as 2:45 PM.
        return SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
    }
}
