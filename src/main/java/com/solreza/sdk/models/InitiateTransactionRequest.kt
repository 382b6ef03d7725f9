/*
 * Carries the values needed to start a transaction; no field has a default, so every value must be
 * supplied.
 */
package com.solreza.sdk.models

/**
 * amount is an Int, so it holds whole numbers only.
 */
data class InitiateTransactionRequest(
    val merchantRef: String,
    val amount: Int,
    val currency: String,
    val paymentChannelCode: String,
    val chargeAllocation: String,
    val narration: String,
    val customerDetails: CustomerDetails,
    val deviceFingerprint: String
)
