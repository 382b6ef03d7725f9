/*
 * Pairs a transaction id with the payment channel code being chosen.
 */
package com.solreza.sdk.models

import androidx.annotation.Keep

@Keep
internal data class SelectChannelRequest(
    val transactionId: String,
    val channelCode: String
)
