/*
 * Captures Any as a Gson type token, the same type as RequestTypeToken.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken

internal class RequestWithDataFallbackTypeToken : TypeToken<Any>()
