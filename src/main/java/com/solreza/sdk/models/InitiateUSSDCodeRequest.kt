package com.solreza.sdk.models

/**
 * Request for USSD initiation
 */
data class InitiateUSSDCodeRequest(
    val bankCode: String,
    val metadata: Map<String, Any>? = null
)
