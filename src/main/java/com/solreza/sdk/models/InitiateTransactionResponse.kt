package com.solreza.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Response when initiating a transaction
 */
data class InitiateTransactionResponse(
    @SerializedName(value = "system_tx_ref", alternate = ["systemTxRef"])
    val systemTxRef: String? = null,

    @SerializedName(value = "merchant_ref", alternate = ["merchantRef"])
    val merchantRef: String? = null,

    val status: TransactionStatus? = null,

    @SerializedName(value = "businessName", alternate = ["business_name"])
    val businessName: String? = null,

    val amount: Double = 0.0,
    val currency: String? = null,
    val message: String? = null,
    
    @SerializedName(value = "transaction_id", alternate = ["transactionId"])
    val transactionId: String? = null,
    
    @SerializedName(value = "processRef", alternate = ["process_ref"])
    val processRef: String? = null,
    
    @SerializedName(value = "redirectUrl", alternate = ["redirect_url"])
    val redirectUrl: String? = null,
    
    @SerializedName(value = "initInstruction", alternate = ["init_instruction"])
    val initInstruction: String? = null,
    
    @SerializedName(value = "channelSpecificData", alternate = ["channel_specific_data"])
    val channelSpecificData: Map<String, Any>? = null,
    
    val channels: List<APIPaymentChannel>? = null,
    val live: Boolean? = null
)
