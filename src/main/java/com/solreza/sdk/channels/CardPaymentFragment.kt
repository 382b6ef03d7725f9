/*
 * Runs the card channel as a fragment whose view tree is built in code: the customer's saved cards
 * (when there are any) above a card form, a test-card picker in test mode, and a Pay button. A
 * DebitCardVisualView above the form follows what is typed, with the brand CardBrandDetector finds,
 * whose lengths also bound the number and CVV fields. Every field is checked before anything is
 * sent. processCard, or processSavedCard for a saved card, answers with a stage: COMPLETED ends in
 * success, FAILED fails the payment, PENDING starts the status following, and DEVICE_COLLECTION
 * and CARD_AUTHENTICATION_3D open ThreeDSPopupFragment. When the hidden device collection reports
 * completion, authenticateCard asks for the challenge; when the challenge completes, the host
 * PaymentActivity follows the transaction to its final status.
 */
package com.solreza.sdk.channels

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebSettings
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solreza.sdk.api.APIConfig
import com.solreza.sdk.api.ErrorMessages
import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.core.PaymentStore
import com.solreza.sdk.models.AmountDataPayload
import com.solreza.sdk.models.AuthenticateCardRequest
import com.solreza.sdk.models.CardDataPayload
import com.solreza.sdk.models.CardPaymentStage
import com.solreza.sdk.models.ConsumerAuthenticationInfo
import com.solreza.sdk.models.DeviceInformationPayload
import com.solreza.sdk.models.EmbeddableContent
import com.solreza.sdk.models.ExpirationMonth
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.models.ProcessCardRequest
import com.solreza.sdk.models.ProcessCardResponse
import com.solreza.sdk.models.ProcessSavedCardRequest
import com.solreza.sdk.models.SavedCard
import com.solreza.sdk.ui.ActionSheetFragment
import com.solreza.sdk.ui.ActionSheetOption
import com.solreza.sdk.ui.DebitCardVisualView
import com.solreza.sdk.ui.PaymentActivity
import com.solreza.sdk.ui.PrimaryButton
import com.solreza.sdk.ui.StyledInput
import com.solreza.sdk.utils.AmountFormatter
import com.solreza.sdk.utils.CardBrand
import com.solreza.sdk.utils.CardBrandDetector
import com.solreza.sdk.utils.DeviceFingerprint
import com.solreza.sdk.utils.Theme
import com.solreza.sdk.utils.dpToPx
import java.util.Calendar
import java.util.Locale

/**
 * Acts as its own ThreeDSPopupFragment listener, so popup completions return to handleStage's flow
 * through popupType.
 */
class CardPaymentFragment : Fragment(), ThreeDSPopupFragment.ThreeDSPopupListener {

    companion object {
        /**
         * store and api are lateinit and are set only here. onCreateView reads store, so the
         * fragment must be built through this method.
         */
        fun newInstance(store: PaymentStore, api: PaymentAPIClient): CardPaymentFragment {
            return CardPaymentFragment().apply {
                this.store = store
                this.api = api
            }
        }
    }

    private lateinit var store: PaymentStore
    private lateinit var api: PaymentAPIClient
    private var paymentActivity: PaymentActivity? = null

    private lateinit var savedCardsStack: LinearLayout
    private lateinit var cardVisual: DebitCardVisualView
    private lateinit var nameField: StyledInput
    private lateinit var numberField: StyledInput
    private lateinit var expiryField: StyledInput
    private lateinit var cvvField: StyledInput
    /**
     * Null unless the config enables card saving. The request then sends saveCard as false.
     */
    private var saveCardBox: CheckBox? = null
    private lateinit var errorLabel: TextView
    private lateinit var payButton: View

    /** The brand of the number typed so far; it bounds the number and CVV fields. */
    private var brand = CardBrand.UNKNOWN
    /** Set while a watcher rewrites its own field, so the rewrite does not trigger it again. */
    private var formatting = false
    /** The process reply that asked for device collection; authenticateCard refers to it. */
    private var collectedFor: ProcessCardResponse? = null
    /** The type of the 3-D Secure popup showing, which decides what its completion leads to. */
    private var popupType: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        paymentActivity = activity as? PaymentActivity
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setPadding(dpToPx(4f), dpToPx(4f), dpToPx(4f), dpToPx(4f))
        }

        savedCardsStack = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        root.addView(savedCardsStack)

        // The test-card link is added only when the store is not live.
        if (!store.isLive) {
            root.addView(TextView(requireContext()).apply {
                text = "Use a test card"
                textSize = 12f
                setTextColor(Theme.Colors.primary)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                gravity = Gravity.END
                setPadding(0, 0, 0, dpToPx(8f))
                setOnClickListener { testCardTapped() }
            })
        }

        cardVisual = DebitCardVisualView(requireContext())
        root.addView(cardVisual, LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(150f)).apply { bottomMargin = dpToPx(12f) })

        nameField = StyledInput.create(requireContext(), "Name on Card", "Ada Obi").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME
            // Prefilled from the configured card holder name, then the full name. This happens
            // before watchFields, so no watcher runs for it.
            setText(store.config?.let { it.cardHolderName ?: it.fullName } ?: "")
        }
        root.addView(nameField)

        // A phone pad, since a plain number field would strip the spaces and slash the watchers insert.
        numberField = StyledInput.create(requireContext(), "Card Number", "0000 0000 0000 0000").apply {
            inputType = InputType.TYPE_CLASS_PHONE
        }
        root.addView(numberField)

        val row = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
        // Uses the phone class for the same reason as the number field: the watcher inserts a
        // slash.
        expiryField = StyledInput.create(requireContext(), "Expiry", "MM/YY").apply { inputType = InputType.TYPE_CLASS_PHONE }
        cvvField = StyledInput.create(requireContext(), "CVV", "123").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        row.addView(expiryField, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dpToPx(12f) })
        row.addView(cvvField, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        root.addView(row)

        if (store.config?.enableSaveCard == true) {
            saveCardBox = CheckBox(requireContext()).apply {
                text = "Save this card for next time"
                textSize = 12f
                setTextColor(Theme.Colors.textLight)
            }
            root.addView(saveCardBox)
        }

        errorLabel = TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(Theme.Colors.error)
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(0, dpToPx(4f), 0, dpToPx(8f))
        }
        root.addView(errorLabel)

        // The title is computed once, when the view is built, and does not change afterwards.
        payButton = PrimaryButton.create(requireContext(), payTitle(), 0)
        (payButton.layoutParams as LinearLayout.LayoutParams).topMargin = dpToPx(8f)
        payButton.setOnClickListener { payTapped() }
        root.addView(payButton)

        // The watchers are attached after the prefill, so updateCardVisual is called directly to
        // show the prefilled name at once.
        watchFields()
        updateCardVisual()
        // Runs in the background. The saved-card section appears only if the request succeeds with
        // a non-empty list.
        loadSavedCards()
        return root
    }

    /**
     * A field with no text reads as the empty string.
     */
    private fun StyledInput.value(): String = getText()?.toString() ?: ""

    private fun payTitle(): String = store.config?.let { "Pay ${AmountFormatter.format(store.responseAmount, it.currency)}" } ?: "Pay"

    // MARK: - The form

    private fun EditText.afterChange(block: (Editable) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // formatting is one flag shared by all four watchers. When the number watcher trims
            // the CVV, the CVV watcher returns here at once, so the number block applies the CVV
            // limit itself.
            if (formatting) return
            formatting = true
            block(s)
            formatting = false
            // Runs after every accepted edit, including name edits whose block does nothing, so
            // the card preview always matches the form.
            updateCardVisual()
        }
    })

    private fun Editable.rewrite(text: String) {
        // Replaces the text only when it differs. Because the formatting flag is set at that
        // moment, the replace does not call the block again.
        if (text != toString()) replace(0, length, text)
    }

    /** Groups the number by four within its brand's length, keeps the expiry as MM/YY and the CVV at its length. */
    private fun watchFields() {
        numberField.editText.afterChange { s ->
            brand = CardBrandDetector.detect(s.toString())
            // Keeps the digits, cuts them to the brand's length and groups them by four. When
            // brand.maxLength is 16, "4111111111111111999" becomes "4111 1111 1111 1111".
            s.rewrite(s.filter { it.isDigit() }.take(brand.maxLength).chunked(4).joinToString(" "))
            // When the number changes to a brand with a shorter CVV, the CVV already typed is cut
            // to fit.
            cvvField.getText()?.let { cvv -> cvv.rewrite(cvv.toString().take(brand.cvvLength)) }
        }
        expiryField.editText.afterChange { s ->
            val digits = s.filter { it.isDigit() }.take(4).toString()
            s.rewrite(if (digits.length > 2) "${digits.take(2)}/${digits.drop(2)}" else digits)
        }
        // Uses the brand from the most recent number edit. A CVV typed before the number is
        // limited by UNKNOWN's length.
        cvvField.editText.afterChange { s -> s.rewrite(s.filter { it.isDigit() }.take(brand.cvvLength).toString()) }
        // The block is empty; the watcher exists only so that name edits refresh the card preview.
        nameField.editText.afterChange { }
    }

    private fun updateCardVisual() {
        cardVisual.update(numberField.value(), nameField.value().trim(), expiryField.value(), brand)
    }

    /** The expiry's month and four-digit year, or null when it is no real month or already past. */
    private fun expiry(): Pair<ExpirationMonth, Int>? {
        // Only the form MM/YY with exactly two year digits passes. "12/2" and "1227" are rejected.
        val parts = expiryField.value().split("/")
        if (parts.size != 2 || parts[1].length != 2) return null
        // A month that is not a number becomes 0, and the whole expiry is rejected when
        // ExpirationMonth.from gives null.
        val month = ExpirationMonth.from(parts[0].toIntOrNull() ?: 0) ?: return null
        // The two-digit year is read as 2000 onward, so "27" becomes 2027.
        val year = 2000 + (parts[1].toIntOrNull() ?: return null)
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        // Calendar.MONTH counts from zero, hence the +1. The current month is still accepted, and
        // only earlier months of the current year or earlier years are rejected.
        if (year < thisYear || (year == thisYear && month.number < now.get(Calendar.MONTH) + 1)) return null
        return month to year
    }

    /** Checks every field and shows each failure under its field; true when all pass. */
    private fun validate(): Boolean {
        val number = numberField.value().replace(" ", "")
        // Each pair holds a field and its message. takeIf leaves the message only when its
        // condition holds, so a passing field carries null.
        val checks = listOf(
            nameField to ("Enter the name on the card".takeIf { nameField.value().isBlank() }),
            numberField to ("Enter a valid card number".takeIf { !CardBrandDetector.isValid(number) }),
            expiryField to ("Enter a valid expiry date".takeIf { expiry() == null }),
            cvvField to ("Enter the ${brand.cvvLength}-digit CVV".takeIf { cvvField.value().length != brand.cvvLength })
        )
        // Every field is set, not only the first failure. All errors show at once, and
        // setError(null) clears the errors of fields that now pass.
        checks.forEach { (field, error) -> field.setError(error) }
        return checks.all { it.second == null }
    }

    private fun payTapped() {
        if (!validate()) return
        // Validation passed, but without a transaction id or a parseable expiry the method returns
        // with no message.
        val transactionId = store.transactionId ?: return
        val (month, year) = expiry() ?: return
        val request = ProcessCardRequest(
            cardData = CardDataPayload(
                cardHolderName = nameField.value().trim(),
                cardNumber = numberField.value().replace(" ", ""),
                expirationMonth = month.value,
                expirationYear = year,
                cvv = cvvField.value()
            ),
            amountData = amountData(),
            deviceInformation = deviceInformation(),
            saveCard = saveCardBox?.isChecked == true
        )
        // Hands the pay button to send, which shows it loading and passes the completion callback
        // to processCard.
        send(payButton) { done -> api.processCard(transactionId, request, done) }
    }

    private fun amountData(): AmountDataPayload {
        val currency = store.config?.currency?.code ?: ""
        // Both amount fields carry the store's requestAmount. The currency code is empty when
        // there is no config.
        return AmountDataPayload(store.requestAmount, store.requestAmount, currency)
    }

    private fun deviceInformation(): DeviceInformationPayload {
        // Screen width and height are taken in pixels from the fragment's resources.
        val metrics = resources.displayMetrics
        return DeviceInformationPayload(
            deviceFingerprint = DeviceFingerprint.generate(),
            userAgent = WebSettings.getDefaultUserAgent(requireContext()),
            language = Locale.getDefault().toLanguageTag(),
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels
        )
    }

    /** Sends a card request with [button] loading, then acts on the stage the reply names. */
    private fun send(button: View, call: ((Result<ProcessCardResponse>) -> Unit) -> Unit) {
        // Hides any earlier error before each request.
        errorLabel.visibility = View.GONE
        PrimaryButton.setLoading(button, true)
        call { result ->
            activity?.runOnUiThread {
                // The loading state ends before the result is handled, so the button can be used
                // again after any reply.
                PrimaryButton.setLoading(button, false)
                result.fold(
                    onSuccess = { response ->
                        if (response.stage == CardPaymentStage.DEVICE_COLLECTION) collectedFor = response
                        handleStage(response.stage, response.message, response.embedable)
                    },
                    onFailure = { showError(it.message ?: ErrorMessages.NETWORK_ERROR) }
                )
            }
        }
    }

    /**
     * Shared by the first card reply and by the authenticateCard reply, so either can end, fail,
     * poll or open a popup.
     */
    private fun handleStage(stage: CardPaymentStage?, message: String?, embedable: EmbeddableContent?) {
        when (stage) {
            CardPaymentStage.COMPLETED -> paymentActivity?.showSuccess()
            CardPaymentStage.FAILED -> {
                showError(message ?: ErrorMessages.TRANSACTION_FAILED)
                // Shows the message and also records the failure in the store under the card
                // channel.
                store.failPayment(message ?: ErrorMessages.TRANSACTION_FAILED, PaymentChannel.CARD)
            }
            CardPaymentStage.PENDING -> paymentActivity?.startPolling(true)
            CardPaymentStage.DEVICE_COLLECTION, CardPaymentStage.CARD_AUTHENTICATION_3D -> {
                // Records which stage opened the popup; threeDSPopupDidComplete reads it to choose
                // the next step.
                popupType = stage.value
                // When the reply carries no embeddable content, the popup receives an empty HTML
                // string.
                ThreeDSPopupFragment.newInstance(embedable?.html ?: "", stage.value)
                    .also { it.listener = this }
                    .show(childFragmentManager, "three_ds")
            }
            // A reply with no stage only shows an error. The payment is not failed, so the
            // customer can try again.
            null -> showError(message ?: ErrorMessages.TRANSACTION_FAILED)
        }
    }

    private fun showError(message: String) {
        errorLabel.text = message
        errorLabel.visibility = View.VISIBLE
    }

    // MARK: - 3-D Secure

    override fun threeDSPopupDidComplete() {
        // The end of device collection leads to the authentication request. The end of any other
        // popup, the 3-D Secure challenge, leads to status polling.
        if (popupType == CardPaymentStage.DEVICE_COLLECTION.value) authenticate()
        else paymentActivity?.startPolling(true)
    }

    override fun threeDSPopupDidCancel() {
        // Cancelling only shows a message. The payment is not failed, so the customer can pay
        // again.
        showError("Card verification was cancelled. Please try again.")
    }

    /**
     * Messages from the popup are ignored here; only completion and cancel have an effect.
     */
    override fun threeDSPopupDidReceiveMessage(message: String, type: String) {}

    private fun authenticate() {
        val transactionId = store.transactionId ?: return
        // Needs the reply that asked for device collection. Without it, authenticate returns and
        // nothing happens.
        val collected = collectedFor ?: return
        val request = AuthenticateCardRequest(
            clientReferenceInformationCode = collected.clientReference ?: "",
            consumerAuthenticationInformation = ConsumerAuthenticationInfo(
                deviceChannel = "BROWSER",
                referenceId = collected.transactionId ?: "",
                transactionMode = "ECOMMERCE",
                returnUrl = APIConfig.fullURL("/payments/card/$transactionId/payment-complete")
            )
        )
        // The pay button shows the loading state during authentication, whichever button started
        // the payment.
        PrimaryButton.setLoading(payButton, true)
        api.authenticateCard(transactionId, request) { result ->
            activity?.runOnUiThread {
                PrimaryButton.setLoading(payButton, false)
                result.fold(
                    onSuccess = { handleStage(it.stage, it.message, it.embedable) },
                    onFailure = { showError(it.message ?: ErrorMessages.NETWORK_ERROR) }
                )
            }
        }
    }

    // MARK: - Test cards

    private fun testCardTapped() {
        val transactionId = store.transactionId ?: return
        paymentActivity?.showLoading("Loading test cards...")
        api.getTestCards(transactionId) { result ->
            activity?.runOnUiThread {
                paymentActivity?.hideLoading()
                // On failure, the error is shown and the labelled return leaves the runOnUiThread
                // block, so no sheet opens.
                val cards = result.getOrElse { return@runOnUiThread showError(it.message ?: ErrorMessages.NETWORK_ERROR) }
                val options = cards.map {
                    // Each option is labelled with the last four digits and the detected brand.
                    // Its value is the full card number, which is later used to find the card.
                    ActionSheetOption("•••• ${it.cardNumber.takeLast(4)} · ${CardBrandDetector.detect(it.cardNumber).displayName}",
                        it.cardNumber, it.description)
                }
                ActionSheetFragment.show(childFragmentManager, "Test Cards", options) { option ->
                    val card = cards.first { it.cardNumber == option.value }
                    nameField.setText(card.cardHolderName)
                    // setText runs the watchers, which detect the brand and format the number. The
                    // number is set before the CVV so the CVV is limited by the new brand.
                    numberField.setText(card.cardNumber)
                    // Written as four digits for the expiry watcher to split. Month 3 of 2027
                    // becomes "0327", which shows as "03/27".
                    expiryField.setText("%02d%02d".format(card.expirationMonth, card.expirationYear % 100))
                    cvvField.setText(card.cvv)
                }
            }
        }
    }

    // MARK: - Saved cards

    private fun loadSavedCards() {
        val transactionId = store.transactionId ?: return
        api.getSavedCards(transactionId) { result ->
            activity?.runOnUiThread {
                // A failed load is ignored, and the saved-card section stays hidden.
                result.onSuccess {
                    store.savedCards = it
                    showSavedCards()
                }
            }
        }
    }

    /**
     * Rebuilt from the store on each call, so it also serves to redraw after a card is removed.
     * The section is hidden when the list is empty.
     */
    private fun showSavedCards() {
        savedCardsStack.removeAllViews()
        savedCardsStack.visibility = if (store.savedCards.isEmpty()) View.GONE else View.VISIBLE
        if (store.savedCards.isEmpty()) return
        savedCardsStack.addView(TextView(requireContext()).apply {
            text = "Saved Cards"
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
        })
        store.savedCards.forEach { savedCardsStack.addView(savedCardRow(it)) }
        savedCardsStack.addView(TextView(requireContext()).apply {
            text = "Or pay with a new card"
            textSize = 12f
            setTextColor(Theme.Colors.textMuted)
            setPadding(0, dpToPx(12f), 0, dpToPx(8f))
        })
    }

    private fun savedCardRow(card: SavedCard): View {
        val last4 = card.maskedPan.takeLast(4)
        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dpToPx(8f), 0, dpToPx(8f))
        }
        val line = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
        line.addView(TextView(requireContext()).apply {
            // The cardType and the last four digits are inserted first, then format fills in the
            // expiry, so month 7 of 2026 shows "07/26".
            text = "${card.cardType} •••• $last4  %02d/%02d".format(card.expiryMonth, card.expiryYear % 100)
            textSize = 14f
            setTextColor(Theme.Colors.text)
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Hidden until Use is tapped. Nothing here hides it again.
        val payPanel = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        line.addView(TextView(requireContext()).apply {
            text = "Use"
            textSize = 13f
            setTextColor(Theme.Colors.primary)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(dpToPx(12f), 0, dpToPx(12f), 0)
            setOnClickListener { payPanel.visibility = View.VISIBLE }
        })
        line.addView(TextView(requireContext()).apply {
            text = "Remove"
            textSize = 13f
            setTextColor(Theme.Colors.error)
            setOnClickListener { removeSavedCard(card) }
        })
        row.addView(line)

        // Each saved card gets its own CVV input and button, so paySavedCard works with the row's
        // own views.
        val cvv = StyledInput.create(requireContext(), "CVV for •••• $last4", "123").apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        payPanel.addView(cvv)
        val button = PrimaryButton.create(requireContext(), "Pay with •••• $last4", 0)
        button.setOnClickListener { paySavedCard(card, cvv, button) }
        payPanel.addView(button)
        row.addView(payPanel)
        return row
    }

    private fun paySavedCard(card: SavedCard, cvvField: StyledInput, button: View) {
        val cvv = cvvField.value()
        // Accepts three or four digits whatever the card type, unlike the new-card form, which
        // uses the brand's length.
        if (!cvv.matches(Regex("\\d{3,4}"))) {
            cvvField.setError("Enter the card's CVV")
            return
        }
        cvvField.setError(null)
        val transactionId = store.transactionId ?: return
        // The card is identified only by its stored token; the typed CVV goes with it.
        val request = ProcessSavedCardRequest(card.cardToken, cvv, amountData(), deviceInformation())
        // Uses this row's own button, so only that button shows loading. The reply follows the
        // same stage handling as a new card.
        send(button) { done -> api.processSavedCard(transactionId, request, done) }
    }

    private fun removeSavedCard(card: SavedCard) {
        val transactionId = store.transactionId ?: return
        api.deleteSavedCard(transactionId, card.id) { result ->
            activity?.runOnUiThread {
                result.fold(
                    onSuccess = {
                        store.savedCards = store.savedCards - card
                        showSavedCards()
                    },
                    onFailure = { showError(it.message ?: ErrorMessages.SERVER_ERROR) }
                )
            }
        }
    }
}
