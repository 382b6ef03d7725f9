/*
 * Holds one payment channel's details; every field defaults to null, so partial data still
 * constructs.
 */
package com.solreza.sdk.models

data class APIPaymentChannel(
    val id: String? = null,
    val code: String? = null,
    val name: String? = null,
    val description: String? = null,
    val isActive: Boolean? = null,
    val icon: String? = null
)
