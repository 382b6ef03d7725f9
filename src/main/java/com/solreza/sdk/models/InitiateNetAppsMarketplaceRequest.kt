/*
 * Request naming a beneficiary, with optional metadata whose values must be non-null.
 */
package com.solreza.sdk.models

data class InitiateNetAppsMarketplaceRequest(
    val beneficiary: String,
    val metadata: Map<String, Any>? = null
)
