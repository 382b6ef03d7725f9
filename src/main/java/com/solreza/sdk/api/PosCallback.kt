/*
 * Turns the outcome of one asynchronous OkHttp call for a POS payment into a Result given to
 * onResult. OkHttp calls onFailure when no response arrived, for example after a timeout or a lost
 * connection. Otherwise it calls onResponse, which checks the status, sends error codes to
 * client.parseHTTPError and decodes successful bodies with client.gson.
 */
package com.solreza.sdk.api

import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.models.InitiatePosResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * POS payment callback
 *
 * Decodes an [InitiatePosResponse] and reports the outcome through [onResult].
 * Runs on OkHttp's worker thread.
 */
internal class PosCallback(
    private val onResult: (Result<Any>) -> Unit,
    private val client: PaymentAPIClient,
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] Network error: ${e::class.java.simpleName}: ${e.localizedMessage}")
        }
        // SocketTimeoutException maps to a timeout error, and every other IOException maps to a
        // network error.
        val error = when {
            e is SocketTimeoutException -> PaymentAPIError.timeoutError()
            else -> PaymentAPIError.networkError()
        }
        onResult(Result.failure(error))
    }

    override fun onResponse(call: Call, response: Response) {
        // Closing through use releases the connection even when this method returns early on an
        // error status.
        response.use { resp ->
            val bodyString = resp.body?.string() ?: ""

            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] Response ${resp.code}")
                println("[SolreZaSDK] Data: ${bodyString.take(500)}")
            }

            // The status is checked before decoding, so error bodies never reach Gson.
            if (resp.code !in 200..299) {
                val error = client.parseHTTPError(resp.code, bodyString)
                onResult(Result.failure(error))
                return
            }

            val result = try {
                val type = PosResponseType().type
                val decoded = client.gson.fromJson<InitiatePosResponse>(bodyString, type)
                    ?: throw PaymentAPIError.decodingError()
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
