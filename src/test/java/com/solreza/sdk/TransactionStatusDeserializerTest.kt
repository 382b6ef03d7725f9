/*
 * Pins how the SDK's shared Gson decodes a response's status: "successful" gives SUCCESSFUL, while
 * "SETTLED" or a JSON object gives UNKNOWN.
 */
package com.solreza.sdk

import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.models.TransactionDetailsResponse
import com.solreza.sdk.models.TransactionStatus
import org.junit.Assert.assertEquals
import org.junit.Test

class TransactionStatusDeserializerTest {

    /**
     * The argument is spliced in as raw JSON, so a string must carry its own quotes.
     */
    private fun status(json: String) =
        PaymentAPIClient.shared.gson.fromJson("""{"status":$json}""", TransactionDetailsResponse::class.java).status

    @Test
    fun readsKnownStatusesInAnyCaseAndAnythingElseAsUnknown() {
        assertEquals(TransactionStatus.SUCCESSFUL, status("\"successful\""))
        assertEquals(TransactionStatus.UNKNOWN, status("\"SETTLED\""))
        assertEquals(TransactionStatus.UNKNOWN, status("{\"code\":\"SUCCESS\"}"))
    }
}
