package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.InitiatePosResponse

/**
 * Gson type token for [InitiatePosResponse].
 */
internal class PosResponseType : TypeToken<InitiatePosResponse>()
