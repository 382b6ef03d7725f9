/*
 * Turns the outcome of an OkHttp call that initiates a transaction into one Result passed to
 * onResult. Transport failures become timeout or network errors, and non-2xx replies go to the
 * client's HTTP error parser. A 2xx body is decoded by trying several JSON locations in a fixed
 * order until Gson yields a non-null response that is not just an empty one. The client supplies
 * both the Gson instance and the error parser.
 */
package com.solreza.sdk.api

import com.google.gson.JsonObject
import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.models.InitiateTransactionResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

internal class InitiateTransactionCallback(
    private val onResult: (Result<InitiateTransactionResponse>) -> Unit,
    private val client: PaymentAPIClient
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] Network error: ${e.javaClass.simpleName}: ${e.localizedMessage}")
        }
        // Only a socket timeout counts as a timeout; any other IOException is reported as a
        // network error.
        val error = if (e is SocketTimeoutException) {
            PaymentAPIError.timeoutError()
        } else {
            PaymentAPIError.networkError()
        }
        onResult(Result.failure(error))
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early returns; a missing body
        // becomes an empty string.
        response.use { resp ->
            val body = resp.body?.string() ?: ""

            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Response ${resp.code}")
                println("[SolreZaSDK] Full response body: $body")
            }

            // Example: 201 or 204 goes on to decoding, while 302 or 500 goes to parseHTTPError
            // with the raw body.
            if (resp.code !in 200..299) {
                val error = client.parseHTTPError(resp.code, body)
                onResult(Result.failure(error))
                return
            }

            // Parse the raw JSON and try multiple paths for the response data
            val type = InitiateTransactionTypeToken().type

            // Build list of (path, json) to try
            val candidates = mutableListOf<Pair<String, String>>()

            try {
                // If the body is not a JSON object, this parse or the use of its result throws and
                // the catch below swallows it, so only the whole-body candidate is added.
                val jsonObj = client.gson.fromJson(body, JsonObject::class.java)
                if (PaymentSDK.debugMode) {
                    println("[SolreZaSDK] Top-level keys: ${jsonObj.keySet().sorted()}")
                }

                // Try data
                val dataEl = jsonObj.get("data")
                if (dataEl != null) {
                    if (dataEl.isJsonObject) {
                        candidates.add("data" to dataEl.toString())
                        // Try data.data (double wrap)
                        val nested = dataEl.asJsonObject.get("data")
                        // Example: {"data":{"data":{}}} adds the outer data object first, then the
                        // inner one.
                        if (nested != null && nested.isJsonObject) {
                            candidates.add("data.data" to nested.toString())
                        }
                    }
                    // Try data as array
                    if (dataEl.isJsonArray) {
                        candidates.add("data[]" to dataEl.toString())
                    }
                }

                // Try result
                val resultEl = jsonObj.get("result")
                if (resultEl != null && resultEl.isJsonObject) {
                    val resultObj = resultEl.asJsonObject
                    if (resultObj != null) candidates.add("result" to resultObj.toString())
                }

                // Try response field
                val responseEl = jsonObj.get("response")
                if (responseEl != null && responseEl.isJsonObject) {
                    val responseObj = responseEl.asJsonObject
                    if (responseObj != null) candidates.add("response" to responseObj.toString())
                }

            } catch (ignored: Exception) {}

            // Last try: whole body, so an envelope gives way to the data it wraps
            candidates.add("direct" to body)

            // An outer envelope decodes to the same empty response as "{}", and is skipped.
            val empty: InitiateTransactionResponse? = client.gson.fromJson("{}", type)
            // Try to decode from each candidate
            for ((path, json) in candidates) {
                // Candidates run in the order they were added, so the whole body is always tried
                // last; a thrown exception, a null or an empty result only moves on to the next
                // candidate.
                val parsed: InitiateTransactionResponse? = try {
                    client.gson.fromJson(json, type)
                } catch (ignored: Exception) {
                    null // try next
                }
                if (parsed != null && parsed != empty) {
                    if (PaymentSDK.debugMode && path != "direct") {
                        println("[SolreZaSDK] Successfully decoded from path: $path")
                    }
                    onResult(Result.success(parsed))
                    return
                }
            }

            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Could not decode response. Raw: ${body.take(500)}")
            }
            // Reached only when every candidate threw or decoded to null or empty.
            onResult(Result.failure(PaymentAPIError.decodingError()))
        }
    }
}
