/*
 * Payattitude initiation result where message and data are nullable, so callers must null-check
 * before reading the nested reference or status.
 */
package com.solreza.sdk.models

data class InitiatePayattitudeResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: PayattitudeData? = null
) {
    data class PayattitudeData(
        val transactionReference: String? = null,
        val status: String? = null,
        val statusMessage: String? = null
    )
}
