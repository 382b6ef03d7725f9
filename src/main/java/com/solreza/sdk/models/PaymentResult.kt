package com.solreza.sdk.models

/**
 * A sealed type representing the outcome of a payment.
 * Consumers observe this to determine whether the payment succeeded, failed, or was cancelled.
 */
sealed class PaymentResult {

    /** The payment completed successfully. */
    data class Success(val payload: PaymentSuccessPayload) : PaymentResult()

    /** The payment failed. */
    data class Failed(val payload: PaymentFailedPayload) : PaymentResult()

    /** The user cancelled the payment. */
    data object Cancelled : PaymentResult()
}
