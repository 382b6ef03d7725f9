/*
 * Handles the OkHttp response for the bank transfer providers request and reports exactly one
 * Result to onResult. I/O failures become timeout or network errors, and non-2xx statuses are
 * mapped from the body by client.parseHTTPError. 2xx bodies are decoded by client.gson into the
 * provider list, which is passed on typed as Any.
 */
package com.solreza.sdk.api

import com.solreza.sdk.PaymentSDK
import java.io.IOException
import java.net.SocketTimeoutException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class BankTransferProvidersCallback(
    private val onResult: (Result<Any>) -> Unit,
    private val client: PaymentAPIClient
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) println("[SolreZaSDK] Network error: ${e.javaClass.simpleName}: ${e.localizedMessage}")
        // SocketTimeoutException is a subtype of IOException, so it is checked here and reported
        // as a timeout rather than a general network error.
        val error = if (e is SocketTimeoutException) PaymentAPIError.timeoutError()
                    else PaymentAPIError.networkError()
        onResult(Result.failure(error))
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { resp ->
            val bodyString = resp.body?.string() ?: ""
            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Response ${resp.code}")
                println("[SolreZaSDK] Data: ${bodyString.take(500)}")
            }

            if (resp.code !in 200..299) {
                onResult(Result.failure(client.parseHTTPError(resp.code, bodyString)))
                return
            }

            val result = try {
                val type = BankTransferProvidersTypeToken().type
                val decoded = client.gson.fromJson<Any>(bodyString, type)
                Result.success(decoded)
            } catch (ex: Exception) {
                if (PaymentSDK.debugMode) println("[SolreZaSDK] Decoding error: ${ex.message}")
                Result.failure(PaymentAPIError.decodingError())
            }
            onResult(result)
        }
    }
}
