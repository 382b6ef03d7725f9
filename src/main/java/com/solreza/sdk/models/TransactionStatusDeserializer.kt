/*
 * Reads a transaction status from JSON through TransactionStatus.fromString, so any text it does
 * not know, and any value that is not a string, becomes UNKNOWN instead of failing the decode.
 */
package com.solreza.sdk.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class TransactionStatusDeserializer : JsonDeserializer<TransactionStatus> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): TransactionStatus {
        if (!json.isJsonPrimitive) return TransactionStatus.UNKNOWN
        return TransactionStatus.fromString(json.asString)
    }
}
