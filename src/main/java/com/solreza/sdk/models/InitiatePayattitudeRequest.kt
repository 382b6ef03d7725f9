/*
 * Request carrying the customer phone for a Payattitude payment, plus optional untyped metadata.
 */
package com.solreza.sdk.models

data class InitiatePayattitudeRequest(
    val customerPhone: String,
    val metadata: Map<String, Any>? = null
)
