/*
 * Generic envelope pairing a nullable success flag with a nullable payload of type T.
 */
package com.solreza.sdk.models

data class APIDataWrapper<T>(
    val success: Boolean? = null,
    val data: T? = null
)
