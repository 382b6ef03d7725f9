/*
 * Builds the gateway's request URLs by joining the base address, the version prefix and an
 * endpoint path, and holds the time and retry limits for the server-sent event stream and for
 * status polling.
 */
package com.solreza.sdk.api

import java.net.URLEncoder

object APIConfig {
    /** The system property solreza.baseUrl, when set, points the SDK at another gateway. */
    val BASE_URL: String
        get() = System.getProperty("solreza.baseUrl") ?: "https://payment-gateway.gateway.example"
    const val API_VERSION = "/api/v1"
    const val TIMEOUT_SECONDS = 30L

    fun fullURL(endpoint: String): String = "$BASE_URL$API_VERSION$endpoint"

    /**
     * For id "abc" this yields BASE_URL + "/api/v1/transactions/abc"; the id goes into the path as
     * given, without URL-encoding.
     */
    fun transactionURL(id: String): String = fullURL("${Endpoints.GET_TRANSACTION}/$id")

    fun sseSubscribeURL(systemTxRef: String, publicKey: String): String {
        // Only the key is encoded, so characters such as + or / in it survive as one query value;
        // systemTxRef is placed in the path unchanged.
        val encodedKey = URLEncoder.encode(publicKey, "UTF-8")
        return "$BASE_URL$API_VERSION/transactions/sse/$systemTxRef/subscribe?publicKey=$encodedKey"
    }

    object Endpoints {
        const val INITIATE_TRANSACTION = "/transactions/initiate"
        const val GET_TRANSACTION = "/transactions"
        const val GET_TRANSACTION_BY_REF = "/transactions/ref"
        const val SELECT_CHANNEL = "/transactions/select-channel"

        const val BANK_TRANSFER_PROVIDERS = "/payments/bank-transfer/providers/performance"
        const val INITIATE_BANK_TRANSFER = "/payments/bank-transfer/initiate"

        const val PROCESS_CARD = "/payments/card"
        const val AUTHENTICATE_CARD = "/payments/card"

        const val SAVED_CARDS = "/payments/card"
        const val DELETE_SAVED_CARD = "/payments/card"
        const val TEST_CARDS = "/payments/card"

        const val USSD_BANKS = "/payments/ussd/banks/ussd-code"
        const val USSD_INITIATE_CODE = "/payments/ussd"
        const val USSD_INITIATE_PAYATTITUDE = "/payments/ussd"

        const val NETAPPS_MARKETPLACE_INITIATE = "/payments/netapps"
        const val POS_INITIATE = "/payments/netpos"
    }

    object SSE {
        const val PING_TIMEOUT_MS = 15_000L
        const val RECONNECT_BASE_DELAY_MS = 2_000L
        const val MAX_RECONNECT_ATTEMPTS = 5
    }

    object Polling {
        const val INITIAL_DELAY_MS = 2_000L
        const val INTERVAL_MS = 5_000L
        /**
         * Ten minutes, or 600000 ms; at INTERVAL_MS of 5000 ms that allows 120 polls, the same
         * count as MAX_ATTEMPTS.
         */
        const val MAX_DURATION_MS = 10L * 60 * 1000
        const val MAX_ATTEMPTS = 120
    }
}
