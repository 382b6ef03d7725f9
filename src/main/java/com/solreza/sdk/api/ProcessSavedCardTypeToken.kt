/*
 * Captures the same wrapped card-processing response type for saved-card processing.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.APIDataWrapper
import com.solreza.sdk.models.ProcessCardResponse

internal class ProcessSavedCardTypeToken : TypeToken<APIDataWrapper<ProcessCardResponse>>()
