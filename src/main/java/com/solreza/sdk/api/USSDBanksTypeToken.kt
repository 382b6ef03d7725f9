/*
 * Gson type token describing the USSD banks response wrapper for deserialization.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.USSDBanksResponseWrapper

internal class USSDBanksTypeToken : TypeToken<USSDBanksResponseWrapper>()
