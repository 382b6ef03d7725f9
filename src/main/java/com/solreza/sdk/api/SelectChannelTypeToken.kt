/*
 * Supplies SelectChannelResponse as a reflectable Type for Gson decoding.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.SelectChannelResponse

internal class SelectChannelTypeToken : TypeToken<SelectChannelResponse>()
