package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.InitiateNetAppsMarketplaceResponse

/**
 * Gson type token for [InitiateNetAppsMarketplaceResponse].
 */
internal class MarketplaceResponseType : TypeToken<InitiateNetAppsMarketplaceResponse>()
