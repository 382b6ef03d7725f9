/*
 * Turns a Gson JSON tree into plain Kotlin maps, lists, strings, booleans and numbers. deserialize
 * hands the root to parseJsonObject, which walks each object entry and passes its value to
 * parseValue. parseValue calls back into parseJsonObject for nested objects and maps itself over
 * arrays, so any depth is handled.
 */
package com.solreza.sdk.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Custom deserializer for Map<String, Any> that handles nested JSON structures.
 */
class MapDeserializer : JsonDeserializer<Map<String, Any>> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Map<String, Any> {
        return parseJsonObject(json)
    }

    private fun parseJsonObject(element: JsonElement): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        // A root that is not a JSON object yields an empty map rather than an error.
        if (element.isJsonObject) {
            element.asJsonObject.entrySet().forEach { entry ->
                map[entry.key] = parseValue(entry.value)
            }
        }
        return map
    }

    private fun parseValue(element: JsonElement): Any {
        return when {
            element.isJsonNull -> ""  // Nulls become empty strings
            element.isJsonPrimitive -> {
                val primitive = element.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    // JSON 3.0 passes the whole-number test below and becomes Long 3, while 2.5
                    // stays Double 2.5.
                    primitive.isNumber -> {
                        val number = primitive.asNumber
                        // Whole numbers become Long, others Double
                        if (number.toDouble() == number.toLong().toDouble()) {
                            number.toLong()
                        } else {
                            number.toDouble()
                        }
                    }
                    else -> primitive.asString
                }
            }
            element.isJsonArray -> {
                // Each element is parsed the same way, so nested arrays become nested lists.
                element.asJsonArray.map { parseValue(it) }
            }
            element.isJsonObject -> parseJsonObject(element)
            else -> element.toString()
        }
    }
}
