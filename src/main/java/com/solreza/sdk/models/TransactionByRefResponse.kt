/*
 * Describes a transaction looked up by reference, as read from JSON with Gson; both reference
 * fields accept snake_case or camelCase keys, and status defaults to UNKNOWN when absent.
 */
package com.solreza.sdk.models

import com.google.gson.annotations.SerializedName

data class TransactionByRefResponse(
    @SerializedName(value = "system_tx_ref", alternate = ["systemTxRef"])
    val systemTxRef: String? = null,
    @SerializedName(value = "merchant_ref", alternate = ["merchantRef"])
    val merchantRef: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    val status: TransactionStatus = TransactionStatus.UNKNOWN,
    val completed: Boolean? = null,
    val message: String? = null,
    val completionTime: String? = null
)
