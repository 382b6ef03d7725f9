/*
 * Captures the generic response type so Gson can decode transaction replies.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken

internal class InitiateTransactionTypeToken : TypeToken<com.solreza.sdk.models.InitiateTransactionResponse>()
