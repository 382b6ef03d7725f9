/*
 * Enumerates the payment states tracked across the SDK; each constant's ordinal follows its
 * declaration order.
 */
package com.solreza.sdk.models

/**
 * Represents the overall status of the payment within the SDK.
 */
enum class PaymentStatus {
    IDLE,
    INITIALIZING,
    READY,
    PROCESSING,
    VERIFYING,
    SUCCESS,
    FAILED,
    CANCELLED,
}
