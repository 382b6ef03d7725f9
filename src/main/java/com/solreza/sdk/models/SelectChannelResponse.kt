/*
 * Holds the select-channel reply: a status, a message and optional payment instructions nested
 * under data.
 */
package com.solreza.sdk.models

import androidx.annotation.Keep

/**
 * Internal response from select-channel: instructions (from data).
 */
@Keep
internal data class SelectChannelResponse(
    val status: String? = null,
    val message: String? = null,
    val data: SelectChannelData? = null
) {
    /**
     * Kept from shrinking like its parent; every field defaults to null, so absent bank or USSD
     * details stay null.
     */
    @Keep
    data class SelectChannelData(
        val bankName: String? = null,
        val accountNumber: String? = null,
        val accountName: String? = null,
        val expiresAt: String? = null,
        val ussdCode: String? = null,
        val ussdString: String? = null
    )
}
