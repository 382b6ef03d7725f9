/*
 * Holds a USSD initiation reply; every field has a default, so a no-argument instance reads as
 * unsuccessful and empty.
 */
package com.solreza.sdk.models

/**
 * Response for USSD initiation
 */
data class InitiateUSSDCodeResponse(
    val success: Boolean = false,
    val message: String = "",
    val data: USSDCodeData = USSDCodeData()
) {
    /**
     * Only ussdCode may be null; the other fields default to empty strings.
     */
    data class USSDCodeData(
        val transactionReference: String = "",
        val status: String = "",
        val statusMessage: String = "",
        val ussdCode: String? = null
    )
}
