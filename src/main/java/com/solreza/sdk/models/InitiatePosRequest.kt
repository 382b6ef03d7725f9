/*
 * POS initiation request holding only optional metadata, so it can be built without arguments.
 */
package com.solreza.sdk.models

data class InitiatePosRequest(
    val metadata: Map<String, Any>? = null
)
