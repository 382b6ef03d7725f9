/*
 * Lists who bears a charge, with its string form in value.
 */
package com.solreza.sdk.models

/**
 * Charge allocation type
 */
enum class ChargeAllocation(val value: String) {
    MERCHANT("MERCHANT"),
    CUSTOMER("CUSTOMER")
}
