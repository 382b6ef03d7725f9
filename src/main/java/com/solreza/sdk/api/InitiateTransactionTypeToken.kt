/*
 * Captures the generic response type so Gson can decode transaction replies.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.InitiateTransactionResponse

internal class InitiateTransactionTypeToken : TypeToken<InitiateTransactionResponse>()
