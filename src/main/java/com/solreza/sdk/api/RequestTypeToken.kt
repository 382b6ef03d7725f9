/*
 * Captures Any, letting Gson decode replies into generic maps and lists.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken

internal class RequestTypeToken : TypeToken<Any>()
