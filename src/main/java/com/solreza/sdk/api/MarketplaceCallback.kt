/*
 * Converts the result of one asynchronous OkHttp call for a marketplace payment into a Result for
 * onResult. onFailure covers calls that never produced a response, and onResponse reads the body
 * once. Error codes are handed to client.parseHTTPError, and 2xx bodies are decoded with
 * client.gson.
 */
package com.solreza.sdk.api

import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.models.InitiateNetAppsMarketplaceResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Marketplace payment callback
 *
 * Decodes an [InitiateNetAppsMarketplaceResponse] and reports the outcome through [onResult].
 * Runs on OkHttp's worker thread.
 */
internal class MarketplaceCallback(
    private val onResult: (Result<Any>) -> Unit,
    private val client: PaymentAPIClient,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] Network error: ${e::class.java.simpleName}: ${e.localizedMessage}")
        }
        // A SocketTimeoutException becomes a timeout error, and any other IOException becomes a
        // network error.
        val error = when {
            e is SocketTimeoutException -> PaymentAPIError.timeoutError()
            else -> PaymentAPIError.networkError()
        }
        onResult(Result.failure(error))
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read once into a string, with a missing body giving "", so the debug log,
        // the error parser and Gson all share it.
        response.use { resp ->
            val bodyString = resp.body?.string() ?: ""

            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Response ${resp.code}")
                // Logs at most the first 500 characters of the body.
                println("[SolreZaSDK] Data: ${bodyString.take(500)}")
            }

            // A 404, for example, skips decoding and passes its code and body to
            // client.parseHTTPError.
            if (resp.code !in 200..299) {
                val error = client.parseHTTPError(resp.code, bodyString)
                onResult(Result.failure(error))
                return
            }

            val result = try {
                val type = MarketplaceResponseType().type
                val decoded = client.gson.fromJson<InitiateNetAppsMarketplaceResponse>(bodyString, type)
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
