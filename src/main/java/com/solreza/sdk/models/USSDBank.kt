/*
 * Holds one bank's code, name and USSD support, defaulting to empty or false.
 */
package com.solreza.sdk.models

data class USSDBank(
    val code: String = "",
    val name: String = "",
    val ussdSupported: Boolean = false
)
