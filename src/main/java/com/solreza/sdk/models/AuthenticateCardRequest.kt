package com.solreza.sdk.models

/**
 * AuthenticateCardRequest is the request model for authenticating a card.
 */
data class AuthenticateCardRequest(
    val clientReferenceInformationCode: String,
    val consumerAuthenticationInformation: ConsumerAuthenticationInfo
)
