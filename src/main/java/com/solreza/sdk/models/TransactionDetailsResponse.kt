/*
 * Holds the details of one payment transaction as read from JSON by Gson: amounts, fees,
 * references, status, and free-form maps of payment, provider and customer data. Every property
 * has a default, so a key missing from the payload leaves its field null or at its default value.
 */
package com.solreza.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * The two reference fields accept either a snake_case or a camelCase key, because SerializedName
 * lists the other spelling as an alternate. When their keys are absent, status falls back to
 * UNKNOWN, id to an empty string and amount to zero.
 */
data class TransactionDetailsResponse(
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val id: String = "",
    val businessId: String? = null,
    val businessCustomerId: String? = null,
    val settlementBatchId: String? = null,
    @SerializedName(value = "merchant_ref", alternate = ["merchantRef"]) val merchantRef: String? = null,
    @SerializedName(value = "system_tx_ref", alternate = ["systemTxRef"]) val systemTxRef: String? = null,
    val amount: Double = 0.0,
    val amountToDebit: Double? = null,
    val currency: String? = null,
    val chargeAllocation: String? = null,
    val systemFee: Double? = null,
    val providerFee: Double? = null,
    val vatAmount: Double? = null,
    val amountSettled: Double? = null,
    val paymentChannelCode: String? = null,
    val selectedChannel: String? = null,
    val status: TransactionStatus = TransactionStatus.UNKNOWN,
    val processRef: String? = null,
    val processorId: String? = null,
    val narration: String? = null,
    val paymentDetails: Map<String, Any>? = null,
    val providerRawResponse: Map<String, Any>? = null,
    val customerDetails: Map<String, Any>? = null,
    val deviceFingerprint: String? = null,
    val ipAddress: String? = null,
    val notificationSent: Boolean? = null,
    val completionTime: String? = null,
    val modifiable: Boolean? = null,
    val completed: Boolean? = null
)
