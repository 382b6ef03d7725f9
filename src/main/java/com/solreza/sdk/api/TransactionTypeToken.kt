/*
 * Gson type token for decoding a single transaction details response.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.TransactionDetailsResponse

internal class TransactionTypeToken :
    TypeToken<TransactionDetailsResponse>()
