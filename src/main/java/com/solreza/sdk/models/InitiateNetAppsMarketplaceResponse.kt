/*
 * Marketplace initiation result whose fields all default, so a no-argument instance reads as
 * unsuccessful with empty strings and zero expiry.
 */
package com.solreza.sdk.models

data class InitiateNetAppsMarketplaceResponse(
    val success: Boolean = false,
    val data: MarketplaceData = MarketplaceData()
) {
    data class MarketplaceData(
        val checkoutUrl: String = "",
        val reference: String = "",
        val expiresAt: Int = 0
    )
}
