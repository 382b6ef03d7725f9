/*
 * Holds the reply to a point-of-sale initiation: a status, message, rrn, nested terminal details
 * and two numeric limits. Every field has a default, so an instance can be built with no
 * arguments.
 */
package com.solreza.sdk.models

data class InitiatePosResponse(
    val success: Boolean = false,
    val message: String = "",
    val rrn: String = "",
    val data: PosData = PosData(),
    val queryLimit: Int = 120,
    val intervalLimit: Int = 5000
) {
    /**
     * All terminal and partner fields default to empty strings, so a missing value reads as empty
     * text rather than null.
     */
    data class PosData(
        val terminalId: String = "",
        val mid: String = "",
        val partnerId: String = "",
        val institutionalCode: String = "",
        val partnerName: String = "",
        val serialNumber: String = "",
        val appName: String = ""
    )
}
