package com.solreza.sdk

import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.models.TransactionDetailsResponse
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class PaymentAPIClientTest {

    private val server = MockWebServer()
    private val api = PaymentAPIClient.shared
    private var savedBaseUrl: String? = null

    @Before
    fun setUp() {
        server.start()
        savedBaseUrl = System.getProperty("solreza.baseUrl")
        System.setProperty("solreza.baseUrl", server.url("/").toString().trimEnd('/'))
        api.initialize("pk_test_any")
    }

    @After
    fun tearDown() {
        server.shutdown()
        savedBaseUrl?.let { System.setProperty("solreza.baseUrl", it) } ?: System.clearProperty("solreza.baseUrl")
    }

    private fun fetch(): Result<TransactionDetailsResponse> {
        val latch = CountDownLatch(1)
        var result: Result<TransactionDetailsResponse>? = null
        api.getTransaction("txn_1") { result = it; latch.countDown() }
        latch.await(70, TimeUnit.SECONDS)
        return result!!
    }

    private fun errorFor(response: MockResponse): PaymentAPIError {
        server.enqueue(response)
        return fetch().exceptionOrNull() as PaymentAPIError
    }

    @Test
    fun mapsHttpStatusesToTypedErrors() {
        errorFor(MockResponse().setResponseCode(401).setBody("""{"message":"Key revoked"}""")).let {
            assertEquals(401, it.statusCode); assertEquals("UNAUTHORIZED", it.errorCode); assertEquals("Key revoked", it.message)
        }
        assertEquals("Invalid API key.", errorFor(MockResponse().setResponseCode(401)).message)
        errorFor(MockResponse().setResponseCode(400).setBody("""{"message":"Amount too small"}""")).let {
            assertEquals("VALIDATION_ERROR", it.errorCode); assertEquals("Amount too small", it.message)
        }
        errorFor(MockResponse().setResponseCode(503).setBody("<html>down</html>")).let {
            assertEquals(500, it.statusCode); assertEquals("Server error. Please try again later.", it.message)
        }
        errorFor(MockResponse().setResponseCode(404).setBody("""{"message":"No such transaction","code":"NOT_FOUND"}""")).let {
            assertEquals(404, it.statusCode); assertEquals("NOT_FOUND", it.errorCode); assertEquals("No such transaction", it.message)
        }
        assertEquals("X-Public-Key", "pk_test_any", server.takeRequest().getHeader("X-Public-Key"))
    }

    @Test
    fun anUndecodableBodyIsADecodingError() {
        assertEquals("DECODING_ERROR", errorFor(MockResponse().setBody("""{"data": [1, 2""")).errorCode)
    }

    @Test
    fun aDroppedConnectionIsANetworkErrorAndASilentGatewayATimeout() {
        assertEquals("NETWORK_ERROR", errorFor(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)).errorCode)
        // The client waits 60 seconds for an answer before it gives up.
        assertEquals("TIMEOUT", errorFor(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)).errorCode)
    }
}
