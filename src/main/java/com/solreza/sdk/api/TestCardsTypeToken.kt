/*
 * Gson type token describing the test-cards response wrapper for deserialization.
 */
package com.solreza.sdk.api

import com.google.gson.reflect.TypeToken
import com.solreza.sdk.models.TestCardsResponseWrapper

internal class TestCardsTypeToken :
    TypeToken<TestCardsResponseWrapper>()
