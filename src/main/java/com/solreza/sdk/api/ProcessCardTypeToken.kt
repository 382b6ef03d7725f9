/*
 * Captures the wrapped card-processing response type, keeping the generic argument Gson needs at
 * runtime.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.APIDataWrapper
import com.solreza.sdk.models.ProcessCardResponse

internal class ProcessCardTypeToken : TypeToken<APIDataWrapper<ProcessCardResponse>>()
