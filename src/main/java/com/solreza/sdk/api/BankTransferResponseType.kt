package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.InitiateBankTransferResponse

/**
 * Gson type token for [InitiateBankTransferResponse].
 */
internal class BankTransferResponseType : TypeToken<InitiateBankTransferResponse>()
