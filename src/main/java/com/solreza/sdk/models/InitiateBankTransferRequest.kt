/*
 * Parameters to initiate a bank transfer; all are required except metadata, which defaults to null
 * and allows null values.
 */
package com.solreza.sdk.models

data class InitiateBankTransferRequest(
    val providerKey: String,
    val accountName: String,
    val reference: String,
    val accountType: String,
    val metadata: Map<String, Any?>? = null
)
