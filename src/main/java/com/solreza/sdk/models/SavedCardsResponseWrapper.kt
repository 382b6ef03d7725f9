package com.solreza.sdk.models

import androidx.annotation.Keep

// Internal model for the saved cards response
@Keep
internal data class SavedCardsResponseWrapper(
    val success: Boolean? = null,
    val message: String? = null,
    val data: List<SavedCard> = emptyList(),
    val traceId: String? = null,
    val responseCode: Int? = null
)
