/*
 * Gson type token capturing the wrapped authenticate-card response type for generic
 * deserialization.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.APIDataWrapper
import com.solreza.sdk.models.AuthenticateCardResponse

internal class AuthenticateCardTypeToken : TypeToken<APIDataWrapper<AuthenticateCardResponse>>()
