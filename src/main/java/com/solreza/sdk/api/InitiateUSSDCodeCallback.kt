/*
 * Converts an OkHttp reply to a USSD code request into a Result for onResult, with the same
 * failure mapping as the other callbacks. Socket timeouts become timeout errors, other IO failures
 * become network errors, and non-2xx statuses go to the client's HTTP error parser. A 2xx body is
 * decoded in a single attempt as the whole document, with no fallback paths.
 */
package com.solreza.sdk.api

import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.models.InitiateUSSDCodeResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

internal class InitiateUSSDCodeCallback(
    private val onResult: (Result<InitiateUSSDCodeResponse>) -> Unit,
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
                // Only the first 500 characters of the body are logged.
                println("[SolreZaSDK] Data: ${body.take(500)}")
            }

            if (resp.code !in 200..299) {
                val error = client.parseHTTPError(resp.code, body)
                onResult(Result.failure(error))
                return
            }

            // Any exception Gson raises while decoding becomes a decoding error rather than
            // escaping the callback.
            val result = try {
                val type = InitiateUSSDCodeTypeToken().type
                val parsed = client.gson.fromJson<InitiateUSSDCodeResponse>(body, type)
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
