package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.InitiateTransactionResponse

/**
 * Gson type token for [InitiateTransactionResponse].
 */
internal class TransactionResponseType : TypeToken<InitiateTransactionResponse>()
