package com.solreza.sdk.taptopay

/**
 * Result from a Tap to Pay card transaction.
 */
data class TapToPayResult(
    val success: Boolean,
    val responseCode: String = "",
    val responseMessage: String = "",
    val rrn: String = "",
    val amount: String = "",
    val maskedPan: String = "",
    val cardLabel: String = "",
    val authCode: String = "",
    val terminalId: String = "",
    val transactionType: String = "",
    val rawData: Map<String, String> = emptyMap()
)
