package com.solreza.sdk.models

/**
 * API response wrapper for test cards
 */
data class TestCardsResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: List<TestCard> = emptyList(),
    val traceId: String? = null,
    val responseCode: Int? = null
)
