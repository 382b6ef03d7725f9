/*
 * Turns the OkHttp outcome of a delete-saved-card request into a Result<Unit>. Any I/O failure
 * becomes a network error. Any 2xx status counts as success and every other status as a server
 * error, and the body is never read.
 */
package com.solreza.sdk.api

import com.solreza.sdk.PaymentSDK
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class DeleteSavedCardCallback(
    private val onResult: (Result<Unit>) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        if (PaymentSDK.debugMode) println("[SolreZaSDK] Network error: ${e.javaClass.simpleName}: ${e.localizedMessage}")
        onResult(Result.failure(PaymentAPIError.networkError()))
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on both branches, so the connection is released whatever the
        // status.
        response.use { resp ->
            if (resp.code in 200..299) onResult(Result.success(Unit))
            else onResult(Result.failure(PaymentAPIError.serverError()))
        }
    }
}
