/*
 * Holds fixed, customer-facing texts for each kind of failure, from network and timeout problems
 * to rejected cards, expired sessions and a payment confirmation that never arrives.
 */
package com.solreza.sdk.api

object ErrorMessages {
    const val NETWORK_ERROR = "Unable to connect. Please check your internet connection and try again."
    const val TIMEOUT = "The request is taking longer than expected. Please try again."
    const val SERVER_ERROR = "Something went wrong on our end. Please try again later."
    const val INVALID_CONFIG = "Invalid payment configuration. Please contact support."
    const val INVALID_CARD = "Invalid card details. Please check and try again."
    const val EXPIRED_SESSION = "Your session has expired. Please start a new payment."
    const val TRANSACTION_FAILED = "Transaction failed. Please try again or use a different payment method."
    /**
     * Suits the case where status checks run out within the limits set in APIConfig.Polling.
     */
    const val POLLING_TIMEOUT = "Payment confirmation timed out. Please check your payment status or try again."
}
