/*
 * Holds the state of one payment session and reports changes to a single PaymentStoreListener. A
 * session starts with initialize or initializeWithAPIResponse, moves on through selectChannel and
 * polling updates, and ends with completePayment, failPayment or cancelPayment, each of which
 * hands a PaymentResult to the listener. The status and step setters notify only on a real change,
 * while loading and error notify on every assignment. reset clears per-attempt choices but keeps
 * the transaction, and fullReset also drops the configuration and references.
 */
package com.solreza.sdk.core

import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.models.APIPaymentChannel
import com.solreza.sdk.models.BankTransferProviderResponse
import com.solreza.sdk.models.InitiateBankTransferResponse
import com.solreza.sdk.models.InitiateTransactionResponse
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.models.PaymentConfig
import com.solreza.sdk.models.PaymentFailedPayload
import com.solreza.sdk.models.PaymentResult
import com.solreza.sdk.models.PaymentStatus
import com.solreza.sdk.models.PaymentStep
import com.solreza.sdk.models.PaymentSuccessPayload
import com.solreza.sdk.models.SavedCard
import com.solreza.sdk.models.TransactionDetailsResponse
import com.solreza.sdk.models.TransactionStatus
import com.solreza.sdk.models.USSDBank
import com.solreza.sdk.taptopay.TapToPayRegistry

class PaymentStore {

    // ── Observable state ──

    var status: PaymentStatus = PaymentStatus.IDLE
        set(value) {
            // The old value is compared with the new one, so assigning the same status again, as
            // reset often does, sends no onStatusChanged.
            val old = field
            field = value
            if (old != value) listener?.onStatusChanged(this, value)
        }

    var currentStep: PaymentStep = PaymentStep.CHANNEL_SELECTION
        set(value) {
            // Like status, onStepChanged fires only when the step actually differs.
            val old = field
            field = value
            if (old != value) listener?.onStepChanged(this, value)
        }

    // ── Configuration ──

    var config: PaymentConfig? = null
        internal set

    var apiTransaction: InitiateTransactionResponse? = null
        internal set

    var apiChannels: List<APIPaymentChannel> = emptyList()
        internal set

    var selectedChannel: PaymentChannel? = null
        internal set

    // ── Transaction references ──

    var merchantRef: String? = null
    var transactionRef: String? = null
    var transactionId: String? = null
    var systemTxRef: String? = null

    /**
     * Uses the polled amount first, then the amount from the initiate response, and only then the
     * configured amount divided by 100. For example, with neither response value and config.amount
     * 250000 the result is 2500.0, and with no config it is 0.0.
     */
    val responseAmount: Double
        get() {
            polledAmountToDebit?.let { return it }
            apiTransaction?.amount?.let { return it }
            return (config?.amount ?: 0) / 100.0
        }

    /**
     * Unlike responseAmount, this is the configured integer without scaling, and 0 when no config
     * is set.
     */
    val requestAmount: Int
        get() = config?.amount ?: 0

    val isLive: Boolean
        get() = apiTransaction?.live ?: false

    // ── Payment method state ──

    var savedCards: List<SavedCard> = emptyList()
        internal set

    var bankTransferProviders: List<BankTransferProviderResponse> = emptyList()
        internal set
    var selectedBankProvider: BankTransferProviderResponse? = null
    var bankTransferAccount: InitiateBankTransferResponse? = null

    var ussdBanks: List<USSDBank> = emptyList()
        internal set
    var selectedUssdBank: USSDBank? = null

    var ussdCode: String? = null

    // ── UI feedback ──

    var isLoading: Boolean = false
        set(value) {
            // Notifies on every assignment, even when the value is unchanged.
            field = value
            listener?.onStateUpdated(this)
        }

    var error: PaymentAPIError? = null
        set(value) {
            // Setting null clears the error silently; only a non-null error reaches onError.
            field = value
            value?.let { listener?.onError(this, it) }
        }

    var lastTransactionStatus: TransactionStatus? = null
    var polledAmountToDebit: Double? = null
        internal set

    // ── Listener ──

    var listener: PaymentStoreListener? = null

    // ── Lifecycle ──

    fun initialize(config: PaymentConfig) {
        this.config = config
        status = PaymentStatus.IDLE
        currentStep = PaymentStep.CHANNEL_SELECTION
    }

    fun initializeWithAPIResponse(config: PaymentConfig, response: InitiateTransactionResponse) {
        this.config = config
        this.apiTransaction = response
        this.apiChannels = response.channels ?: emptyList()
        this.transactionId = response.transactionId
        this.systemTxRef = response.systemTxRef
        this.merchantRef = response.merchantRef

        // The step is reset first so that selectChannel below always moves it to PAYMENT_DETAILS.
        // If it was already CHANNEL_SELECTION, no event fires here, and the listener sees one
        // onStepChanged plus onStateUpdated.
        status = PaymentStatus.IDLE
        currentStep = PaymentStep.CHANNEL_SELECTION

        // Auto-select default channel and go to details
        selectChannel(config.defaultChannel)
    }

    fun selectChannel(channel: PaymentChannel) {
        selectedChannel = channel
        currentStep = PaymentStep.PAYMENT_DETAILS
        listener?.onStateUpdated(this)
    }

    /**
     * Only non-null references and amounts are copied, so a sparse poll reply keeps earlier
     * values. Status is replaced as given, null included. A polled amount then overrides
     * responseAmount. No listener call is made.
     */
    fun updateFromPollingResponse(response: TransactionDetailsResponse) {
        response.merchantRef?.let { merchantRef = it }
        response.systemTxRef?.let { systemTxRef = it }
        lastTransactionStatus = response.status
        response.amountToDebit?.let { polledAmountToDebit = it }
    }

    fun completePayment(channel: PaymentChannel) {
        status = PaymentStatus.SUCCESS
        currentStep = PaymentStep.RESULT

        // Status and step are already set and announced before this check, so with no config the
        // listener sees SUCCESS and RESULT but never onCompleted.
        val cfg = config ?: return
        // Null references become empty strings here, whereas failPayment passes them through as
        // null.
        listener?.onCompleted(this, PaymentResult.Success(
            PaymentSuccessPayload(
                merchantRef = merchantRef ?: "",
                transactionRef = systemTxRef ?: "",
                amount = responseAmount,
                currency = cfg.currency,
                channel = channel,
                message = "Payment successful",
            )
        ))
    }

    /**
     * An explicit channel wins; otherwise the previously selected channel is used, which may
     * itself be null.
     */
    fun failPayment(message: String, channel: PaymentChannel? = null) {
        status = PaymentStatus.FAILED
        currentStep = PaymentStep.RESULT

        val cfg = config ?: return
        listener?.onCompleted(this, PaymentResult.Failed(
            PaymentFailedPayload(
                merchantRef = merchantRef,
                transactionRef = systemTxRef,
                amount = responseAmount,
                currency = cfg.currency,
                channel = channel ?: selectedChannel,
                message = message,
            )
        ))
    }

    /**
     * Leaves currentStep unchanged and needs no config, so onCompleted with Cancelled always
     * follows.
     */
    fun cancelPayment() {
        status = PaymentStatus.CANCELLED
        listener?.onCompleted(this, PaymentResult.Cancelled)
    }

    // ── Channel display helpers ──

    fun getAvailableChannels(): List<PaymentChannel> {
        // If API response has channels, map active channels to SDK PaymentChannel enum,
        // then intersect with developer's paymentChannels config (if set)
        if (apiChannels.isNotEmpty()) {
            // Drops inactive or unmapped API channels, and keeps TAP_TO_PAY only while
            // TapToPayRegistry reports a registration.
            val activeChannels = apiChannels
                .filter { it.isActive == true }
                .mapNotNull { PaymentChannel.fromAPICode(it.code ?: "") }
                .filter { it != PaymentChannel.TAP_TO_PAY || TapToPayRegistry.isRegistered() }

            if (activeChannels.isNotEmpty()) {
                val configChannels = config?.paymentChannels
                if (!configChannels.isNullOrEmpty()) {
                    // The result keeps the order of the developer's list. If that list shares
                    // nothing with the active channels, the active list is used instead: for
                    // example, active CARD and USSD with config [TRANSFER] returns CARD and USSD.
                    val filtered = configChannels.filter { it in activeChannels }
                    if (filtered.isNotEmpty()) return filtered
                }
                return activeChannels
            }
        }

        // Fallback: use developer's config channels or all channels
        val channels = config?.paymentChannels
        // Reached when the API sent no channels or none of them mapped to an active one.
        val base = if (!channels.isNullOrEmpty()) channels else PaymentChannel.entries.toList()
        return base.filter { it != PaymentChannel.TAP_TO_PAY || TapToPayRegistry.isRegistered() }
    }

    fun getChannelDisplayName(channel: PaymentChannel): String {
        // Each channel lists the API codes treated as equivalent, and they are compared against
        // the lowercased API code.
        val channelToApiCodes = mapOf(
            PaymentChannel.CARD to listOf("card"),
            PaymentChannel.TRANSFER to listOf("bank_transfer", "transfer"),
            PaymentChannel.USSD to listOf("ussd_code", "ussd"),
            PaymentChannel.PAYATTITUDE to listOf("ussd_push", "payattitude", "pay_attitude"),
            PaymentChannel.MONIFLOW to listOf("moni_flow", "netapps_marketplace", "marketplace"),
            PaymentChannel.TAP_TO_PAY to listOf("tap_to_pay", "nfc", "tap"),
        )

        val apiCodes = channelToApiCodes[channel]
        if (apiCodes != null) {
            // The first API channel whose code matches supplies the name; a match with a null name
            // still falls back to the enum's displayName.
            val apiChannel = apiChannels.firstOrNull { (it.code ?: "").lowercase() in apiCodes }
            if (apiChannel != null) {
                return apiChannel.name ?: channel.displayName
            }
        }
        return channel.displayName
    }

    // ── Reset ──

    fun reset() {
        // Keeps config, transaction data and references so the same transaction can start again
        // from channel selection. The listener gets events from the setters and a final
        // onStateUpdated.
        status = PaymentStatus.IDLE
        currentStep = PaymentStep.CHANNEL_SELECTION
        selectedChannel = null
        isLoading = false
        error = null
        lastTransactionStatus = null

        savedCards = emptyList()
        bankTransferProviders = emptyList()
        selectedBankProvider = null
        bankTransferAccount = null
        ussdBanks = emptyList()
        selectedUssdBank = null
        ussdCode = null

        listener?.onStateUpdated(this)
    }

    fun fullReset() {
        // reset runs first, so its onStateUpdated arrives while config and references are still
        // set; the fields cleared afterwards are not announced.
        reset()
        config = null
        apiTransaction = null
        apiChannels = emptyList()
        merchantRef = null
        transactionRef = null
        transactionId = null
        systemTxRef = null
        polledAmountToDebit = null
    }
}
