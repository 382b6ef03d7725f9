package com.solreza.sdk.models

/**
 * The request payload for submitting a transaction with a saved card.
 */
data class ProcessSavedCardRequest(
    /** The card token of the saved card. */
    val cardToken: String,
    /** The CVV of the card used to authorise the payment. */
    val cvv: String,
    /** Amount information including decimal amount and currency. */
    val amountData: AmountDataPayload,
    /** Device information for the transaction. */
    val deviceInformation: DeviceInformationPayload
)
