/*
 * Carries authorized and total amounts as Ints with a currency string; all three are required.
 */
package com.solreza.sdk.models

data class AmountDataPayload(
    val authorizedAmount: Int,
    val totalAmount: Int,
    val currency: String
)
