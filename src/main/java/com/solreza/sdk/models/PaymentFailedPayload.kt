package com.solreza.sdk.models

/**
 * Payload returned to the merchant when a payment fails.
 */
data class PaymentFailedPayload(
    val status: String = "failed",
    val merchantRef: String? = null,
    val transactionRef: String? = null,
    val amount: Double,
    val currency: Currency,
    val channel: PaymentChannel? = null,
    val message: String,
    val errorCode: String? = null,
    val timestamp: String = iso8601Now(),
)
