/*
 * Turns an OkHttp call outcome into a Result<T> and passes it to onResult exactly once on every
 * path. Transport failures become timeout or network errors, and non-2xx statuses go to
 * client.parseHTTPError. A 2xx body is decoded by trying the wrapper fields data, data.data,
 * data[], result and response, in that order, then the whole body. If no candidate decodes, it
 * reports a decoding error.
 */
package com.solreza.sdk.api

import com.google.gson.JsonObject
import com.solreza.sdk.PaymentSDK
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type
import java.net.SocketTimeoutException

internal class RequestWithDataFallbackCallback<T>(
    private val onResult: (Result<T>) -> Unit,
    private val client: PaymentAPIClient,
    private val type: Type
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] Network error: ${e.javaClass.simpleName}: ${e.localizedMessage}")
        }
        // A SocketTimeoutException gets status 408, so isTimeout is true; any other IOException
        // gets status 0, so isNetworkError is true.
        val error = if (e is SocketTimeoutException) {
            PaymentAPIError.timeoutError()
        } else {
            PaymentAPIError.networkError()
        }
        onResult(Result.failure(error))
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every exit, including the early returns below.
        response.use { resp ->
            val bodyString = resp.body?.string() ?: ""

            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Response ${resp.code}")
                println("[SolreZaSDK] Full response body: $bodyString")
            }

            // A status such as 404 is passed with the raw body to parseHTTPError, and no decoding
            // is attempted.
            if (resp.code !in 200..299) {
                onResult(Result.failure(client.parseHTTPError(resp.code, bodyString)))
                return
            }

            // Try the usual wrapper fields first, then the whole body
            val candidates = mutableListOf<Pair<String, String>>()
            // If the body is not a JSON object, such as an array or malformed text, parsing fails
            // here and only the "direct" candidate is added after the catch.
            try {
                val jsonObj = client.gson.fromJson(bodyString, JsonObject::class.java)
                if (PaymentSDK.debugMode) {
                    println("[SolreZaSDK] Top-level keys: ${jsonObj.keySet().sorted()}")
                }

                // For a body like {"data":{"data":{...}}}, this adds "data" and then "data.data",
                // before "direct". An array under data adds "data[]" instead.
                jsonObj.get("data")?.let { dataEl ->
                    if (dataEl.isJsonObject) {
                        candidates.add("data" to dataEl.toString())
                        dataEl.asJsonObject.get("data")?.let { deepEl ->
                            if (deepEl.isJsonObject) {
                                candidates.add("data.data" to deepEl.toString())
                            }
                        }
                    }
                    if (dataEl.isJsonArray) {
                        candidates.add("data[]" to dataEl.toString())
                    }
                }
                jsonObj.get("result")?.let { resultEl ->
                    if (resultEl.isJsonObject) {
                        candidates.add("result" to resultEl.toString())
                    }
                }
                jsonObj.get("response")?.let { respEl ->
                    if (respEl.isJsonObject) {
                        candidates.add("response" to respEl.toString())
                    }
                }
            } catch (_: Exception) {
            }
            candidates.add("direct" to bodyString)

            // The first candidate that decodes to a non-null value other than an empty object's
            // wins, so an envelope read whole gives way to its wrapped data. A later candidate is
            // tried only when an earlier one throws, yields null or yields that empty value.
            val empty = runCatching { client.gson.fromJson<T>("{}", type) }.getOrNull()
            for ((label, json) in candidates) {
                val decoded = try {
                    client.gson.fromJson<T>(json, type)
                } catch (_: Exception) {
                    null
                }
                if (decoded != null && decoded != empty) {
                    if (PaymentSDK.debugMode && label != "direct") {
                        println("[SolreZaSDK] Successfully decoded from path: $label")
                    }
                    onResult(Result.success(decoded))
                    return
                }
            }

            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Could not decode response. Raw: ${bodyString.take(500)}")
            }
            // Reached only when every candidate threw or decoded to null or empty.
            onResult(Result.failure(PaymentAPIError.decodingError()))
        }
    }
}
