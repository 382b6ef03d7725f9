/*
 * Result of initiating a bank transfer. Every field is nullable and defaults to null, so callers
 * must check each one before use.
 */
package com.solreza.sdk.models

data class InitiateBankTransferResponse(
    val accountId: String? = null,
    val accountName: String? = null,
    val accountType: String? = null,
    val accountNumber: String? = null,
    val bankName: String? = null,
    val reference: String? = null,
    val expiresAt: String? = null,
    val metadata: Map<String, Any>? = null,
    val status: String? = null
)
