/*
 * Gson type token describing the saved-cards response wrapper for deserialization.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.SavedCardsResponseWrapper

internal class SavedCardsTypeToken : TypeToken<SavedCardsResponseWrapper>()
