package com.solreza.sdk.models

/**
 * Payload returned to the merchant when a payment succeeds.
 */
data class PaymentSuccessPayload(
    val status: String = "success",
    val merchantRef: String,
    val transactionRef: String,
    val amount: Double,
    val currency: Currency,
    val channel: PaymentChannel,
    val message: String,
    val timestamp: String = iso8601Now(),
)
