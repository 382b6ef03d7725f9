package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.InitiatePayattitudeResponse

/**
 * Gson type token for [InitiatePayattitudeResponse].
 */
internal class PayattitudeResponseType : TypeToken<InitiatePayattitudeResponse>()
