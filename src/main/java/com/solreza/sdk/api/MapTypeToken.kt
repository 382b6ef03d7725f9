/*
 * Captures a string-keyed map type that Gson cannot recover from erased generics.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken

internal class MapTypeToken : TypeToken<Map<String, Any>>()
