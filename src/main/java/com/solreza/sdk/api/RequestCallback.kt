/*
 * Handles a generic request whose reply has no fixed model, mapping transport failures and non-2xx
 * statuses the same way as the other callbacks. A 2xx body is decoded against Any, so Gson builds
 * a generic tree of maps, lists, strings, numbers and booleans instead of a typed object.
 */
package com.solreza.sdk.api

import com.solreza.sdk.PaymentSDK
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

internal class RequestCallback(
    private val onResult: (Result<Any>) -> Unit,
    private val client: PaymentAPIClient
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] Network error: ${e.javaClass.simpleName}: ${e.localizedMessage}")
        }
        val error = if (e is SocketTimeoutException) {
            PaymentAPIError.timeoutError()
        } else {
            PaymentAPIError.networkError()
        }
        onResult(Result.failure(error))
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { resp ->
            val body = resp.body?.string() ?: ""

            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Response ${resp.code}")
                println("[SolreZaSDK] Data: ${body.take(500)}")
            }

            if (resp.code !in 200..299) {
                val error = client.parseHTTPError(resp.code, body)
                onResult(Result.failure(error))
                return
            }

            val result = try {
                // Because the target is Any, only malformed JSON makes this throw, not a missing
                // field, and that case becomes a decoding error.
                val type = RequestTypeToken().type
                val parsed = client.gson.fromJson<Any>(body, type)
                Result.success(parsed)
            } catch (e: Exception) {
                if (PaymentSDK.debugMode) {
                    println("[SolreZaSDK] Decoding error: ${e.message}")
                }
                Result.failure(PaymentAPIError.decodingError())
            }
            onResult(result)
        }
    }
}
