/*
 * Handles the OkHttp response for a transaction lookup by reference and reports exactly one Result
 * to onResult. I/O errors become timeout or network errors, and non-2xx statuses are mapped by
 * client.parseHTTPError. For 2xx bodies it builds an ordered list of JSON candidates, starting
 * with objects under known envelope keys and ending with the raw body. It returns the first that
 * decodes to a non-null value other than an empty object's, and otherwise reports a decoding
 * error.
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

internal class TransactionByRefCallback(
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

            val type: Type = TransactionByRefTypeToken().type
            // The label on each candidate matters only for debug logging, and the raw body always
            // ends the list.
            val candidates = mutableListOf<Pair<String, String>>()

            // Navigate known response envelope paths in order
            try {
                // A body that is not a parseable JSON object raises here and is ignored, leaving
                // the raw body as the sole candidate.
                val jsonObj = client.gson.fromJson(bodyString, JsonObject::class.java)
                if (PaymentSDK.debugMode) {
                    println("[SolreZaSDK] Top-level keys: ${jsonObj.keySet().sorted()}")
                }
                jsonObj.get("data")?.let { dataEl ->
                    if (dataEl.isJsonObject) {
                        candidates.add("data" to dataEl.toString())
                        // For example, {"data":{"data":{...}}} adds data and then data.data before
                        // direct, giving three attempts.
                        dataEl.asJsonObject.get("data")?.let { if (it.isJsonObject) candidates.add("data.data" to it.toString()) }
                    }
                    if (dataEl.isJsonArray) candidates.add("data[]" to dataEl.toString())
                }
                // These keys are checked after data and are added only if their values are JSON
                // objects.
                jsonObj.get("result")?.let { if (it.isJsonObject) candidates.add("result" to it.toString()) }
                jsonObj.get("response")?.let { if (it.isJsonObject) candidates.add("response" to it.toString()) }
            } catch (ignored: Exception) {}
            candidates.add("direct" to bodyString)

            // A candidate that decodes to the same empty value as "{}", such as an outer envelope,
            // is skipped too.
            val empty = client.gson.fromJson<Any>("{}", type)
            for ((label, json) in candidates) {
                val decoded = try { client.gson.fromJson<Any>(json, type) } catch (ignored: Exception) { null }
                // Exceptions, null and empty results are all skipped, so a later candidate still
                // gets its chance.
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
