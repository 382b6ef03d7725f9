/*
 * Handles the OkHttp response for a transaction details request and reports exactly one Result to
 * onResult. Transport failures and non-2xx statuses map to PaymentAPIError values as in the other
 * callbacks. A 2xx body is decoded by trying candidate JSON strings in order: objects found under
 * known envelope keys first, then the raw body. The first non-null, non-empty decode wins, and a
 * decoding error is reported only when every candidate fails.
 */
package com.solreza.sdk.api

import com.google.gson.JsonObject
import com.solreza.sdk.PaymentSDK
import java.io.IOException
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class TransactionCallback(
    private val onResult: (Result<Any>) -> Unit,
    private val client: PaymentAPIClient
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) println("[SolreZaSDK] Network error: ${e.javaClass.simpleName}: ${e.localizedMessage}")
        val error = if (e is SocketTimeoutException) PaymentAPIError.timeoutError()
                    else PaymentAPIError.networkError()
        onResult(Result.failure(error))
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { resp ->
            val bodyString = resp.body?.string() ?: ""
            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Response ${resp.code}")
                println("[SolreZaSDK] Full response body: $bodyString")
            }

            if (resp.code !in 200..299) {
                onResult(Result.failure(client.parseHTTPError(resp.code, bodyString)))
                return
            }

            val type: Type = TransactionTypeToken().type
            // Each candidate pairs a label, used only in debug logs, with the JSON text to decode,
            // and the raw body is always tried last.
            val candidates = mutableListOf<Pair<String, String>>()

            // Navigate known response envelope paths in order
            try {
                // If the body cannot be parsed as a JSON object, the exception is swallowed and
                // only the raw body stays a candidate.
                val jsonObj = client.gson.fromJson(bodyString, JsonObject::class.java)
                if (PaymentSDK.debugMode) {
                    println("[SolreZaSDK] Top-level keys: ${jsonObj.keySet().sorted()}")
                }
                jsonObj.get("data")?.let { dataEl ->
                    if (dataEl.isJsonObject) {
                        candidates.add("data" to dataEl.toString())
                        // For example, a body {"data":{"data":{...}}} yields the candidates
                        // data, data.data and direct, tried in that order.
                        dataEl.asJsonObject.get("data")?.let { if (it.isJsonObject) candidates.add("data.data" to it.toString()) }
                    }
                    if (dataEl.isJsonArray) candidates.add("data[]" to dataEl.toString())
                }
                // result and response are added only when they are objects, and they come after
                // every data path.
                jsonObj.get("result")?.let { if (it.isJsonObject) candidates.add("result" to it.toString()) }
                jsonObj.get("response")?.let { if (it.isJsonObject) candidates.add("response" to it.toString()) }
            } catch (ignored: Exception) {}
            candidates.add("direct" to bodyString)

            // A candidate that decodes to the same empty value as "{}", such as an outer envelope,
            // is skipped too.
            val empty = client.gson.fromJson<Any>("{}", type)
            for ((label, json) in candidates) {
                val decoded = try { client.gson.fromJson<Any>(json, type) } catch (ignored: Exception) { null }
                // A null or empty decode or a thrown exception moves on to the next candidate
                // instead of ending the call.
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
            onResult(Result.failure(PaymentAPIError.decodingError()))
        }
    }
}
