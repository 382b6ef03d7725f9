/*
 * Reports the outcome of one asynchronous OkHttp call for a Payattitude payment to onResult as a
 * Result. A call that fails in transport is classed as a timeout or network error. A received
 * reply is checked for a 2xx status, and then its body is either decoded by client.gson or parsed
 * into an HTTP error by client.parseHTTPError.
 */
package com.solreza.sdk.api

import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.models.InitiatePayattitudeResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Payattitude payment callback
 *
 * Decodes an [InitiatePayattitudeResponse] and reports the outcome through [onResult].
 * Runs on OkHttp's worker thread.
 */
internal class PayattitudeCallback(
    private val onResult: (Result<Any>) -> Unit,
    private val client: PaymentAPIClient,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] Network error: ${e::class.java.simpleName}: ${e.localizedMessage}")
        }
        // Timeouts are told apart only by the SocketTimeoutException type.
        val error = when {
            e is SocketTimeoutException -> PaymentAPIError.timeoutError()
            else -> PaymentAPIError.networkError()
        }
        onResult(Result.failure(error))
    }

    override fun onResponse(call: Call, response: Response) {
        // The response is closed when this block ends, whichever branch reports the result.
        response.use { resp ->
            val bodyString = resp.body?.string() ?: ""

            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Response ${resp.code}")
                println("[SolreZaSDK] Data: ${bodyString.take(500)}")
            }

            // A status of 199 or 300 falls outside 200..299 and is treated as an error.
            if (resp.code !in 200..299) {
                val error = client.parseHTTPError(resp.code, bodyString)
                onResult(Result.failure(error))
                return
            }

            val result = try {
                // The TypeToken subclass supplies the target type that Gson decodes into.
                val type = PayattitudeResponseType().type
                val decoded = client.gson.fromJson<InitiatePayattitudeResponse>(bodyString, type)
                Result.success(decoded)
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
