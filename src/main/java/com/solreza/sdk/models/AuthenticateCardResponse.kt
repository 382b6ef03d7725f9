package com.solreza.sdk.models

/**
 * AuthenticateCardResponse is the response model for authenticating a card.
 */
data class AuthenticateCardResponse(
    val transactionId: String? = null,
    val stage: CardPaymentStage? = null,
    val authenticationRequired: Boolean? = null,
    val message: String? = null,
    val embedable: EmbeddableContent? = null
)
