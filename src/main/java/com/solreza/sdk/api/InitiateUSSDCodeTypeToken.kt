/*
 * Captures the USSD code response type as a reusable Gson reflection token.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.InitiateUSSDCodeResponse

internal class InitiateUSSDCodeTypeToken : TypeToken<InitiateUSSDCodeResponse>()
