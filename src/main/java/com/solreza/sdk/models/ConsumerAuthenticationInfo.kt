package com.solreza.sdk.models

/**
 * Consumer authentication information
 */
data class ConsumerAuthenticationInfo(
    val deviceChannel: String,
    val referenceId: String,
    val transactionMode: String,
    val returnUrl: String
)
