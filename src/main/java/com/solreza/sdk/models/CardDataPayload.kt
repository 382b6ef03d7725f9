package com.solreza.sdk.models

/**
 * Card data payload
 */
data class CardDataPayload(
    val cardHolderName: String,
    val cardNumber: String,
    val expirationMonth: String,
    val expirationYear: Int,
    val cvv: String
)
