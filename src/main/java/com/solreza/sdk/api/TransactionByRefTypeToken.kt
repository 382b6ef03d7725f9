/*
 * Gson type token for decoding a transaction-by-reference lookup response.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.TransactionByRefResponse

internal class TransactionByRefTypeToken :
    TypeToken<TransactionByRefResponse>()
