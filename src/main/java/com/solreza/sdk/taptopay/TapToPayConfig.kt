package com.solreza.sdk.taptopay

/**
 * Configuration for initiating a Tap to Pay transaction.
 */
data class TapToPayConfig(
    val amount: Double,
    val businessName: String,
    val terminalId: String,
    val partnerId: String,
    val mid: String,
    val institutionalCode: String,
    val remark: String = "",
    val rrn: String = "",
    val device: String = "true",
    val accountType: String = "DEFAULT",
    val latitude: String = "",
    val longitude: String = "",
    val partnerName: String = "",
    val serialNumber: String = "",
    val appName: String = "",
    val cardHolderName: String = ""
)
