package com.solreza.sdk.models

/**
 * Test card model for development testing
 */
data class TestCard(
    val cardNumber: String = "",
    val cardType: String = "",
    val expirationMonth: Int = 0,
    val expirationYear: Int = 0,
    val flowType: String = "",
    val description: String = "",
    val cvv: String = "123",
    val cardHolderName: String = "Test User"
)
