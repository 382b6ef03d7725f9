/*
 * Maps the outcome of one asynchronous OkHttp call for a bank transfer to a Result for onResult.
 * Transport failures become timeout or network errors, non-2xx replies go to
 * client.parseHTTPError, and 2xx bodies are decoded with client.gson.
 */
package com.solreza.sdk.api

import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.models.InitiateBankTransferResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Bank transfer callback
 *
 * Decodes an [InitiateBankTransferResponse] and reports the outcome through [onResult].
 * Runs on OkHttp's worker thread.
 */
internal class BankTransferCallback(
    private val onResult: (Result<Any>) -> Unit,
    private val client: PaymentAPIClient,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] Network error: ${e::class.java.simpleName}: ${e.localizedMessage}")
        }
        val error = when {
            // Only a SocketTimeoutException counts as a timeout; every other IOException becomes a
            // generic network error.
            e is SocketTimeoutException -> PaymentAPIError.timeoutError()
            else -> PaymentAPIError.networkError()
        }
        onResult(Result.failure(error))
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, and because use is inline the early return below
        // exits onResponse itself while still closing it.
        response.use { resp ->
            val bodyString = resp.body?.string() ?: ""

            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Response ${resp.code}")
                println("[SolreZaSDK] Data: ${bodyString.take(500)}")
            }

            if (resp.code !in 200..299) {
                val error = client.parseHTTPError(resp.code, bodyString)
                onResult(Result.failure(error))
                return
            }

            val result = try {
                // The subclass's type argument tells Gson which class to build from the body.
                val type = BankTransferResponseType().type
                val decoded = client.gson.fromJson<InitiateBankTransferResponse>(bodyString, type)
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
