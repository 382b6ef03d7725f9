/*
 * Gson type token for decoding a JSON array of bank transfer providers.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.BankTransferProviderResponse

internal class BankTransferProvidersTypeToken :
    TypeToken<List<BankTransferProviderResponse>>()
