/*
 * Enumerates the three steps of the payment flow; ordinals follow declaration order.
 */
package com.solreza.sdk.models

/**
 * Represents the step the user is currently on in the payment flow.
 */
enum class PaymentStep {
    CHANNEL_SELECTION,
    PAYMENT_DETAILS,
    RESULT,
}
