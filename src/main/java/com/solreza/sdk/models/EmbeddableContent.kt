/*
 * Immutable embeddable content; html defaults to empty, other fields to null.
 */
package com.solreza.sdk.models

data class EmbeddableContent(
    val embedableType: String? = null,
    val url: String? = null,
    val accessToken: String? = null,
    val html: String = ""
)
