/*
 * Handles the response of the select-channel request and gives onResult a
 * Result<SelectChannelResponse>. Transport failures and non-2xx statuses are mapped the same way
 * as in the generic fallback callback. A 2xx body is decoded only as a whole, with no
 * wrapper-field fallbacks. The target type comes from SelectChannelTypeToken.
 */
package com.solreza.sdk.api

import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.models.SelectChannelResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

internal class SelectChannelCallback(
    private val onResult: (Result<SelectChannelResponse>) -> Unit,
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
                // The TypeToken subclass keeps SelectChannelResponse as a generic Type that Gson
                // can use at runtime.
                val type = SelectChannelTypeToken().type

                val decoded = client.gson.fromJson<SelectChannelResponse>(bodyString, type)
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
