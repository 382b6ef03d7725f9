/*
 * Checks how the shared PaymentAPIClient turns HTTP replies into results, using a MockWebServer
 * for statuses, broken bodies, dropped connections and silence. It also feeds hand-built OkHttp
 * responses straight into the client's callback classes to check how they unwrap envelopes and
 * treat a throwing handler. Each test first points the "solreza.baseUrl" system property at its
 * own server and calls initialize, and it restores the property afterwards. Requests answer
 * through callbacks, so fetch blocks on a latch until the result arrives.
 */
package com.solreza.sdk

import com.solreza.sdk.api.InitiateTransactionCallback
import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.api.PosCallback
import com.solreza.sdk.api.RequestWithDataFallbackCallback
import com.solreza.sdk.api.TransactionByRefTypeToken
import com.solreza.sdk.models.InitiateTransactionResponse
import com.solreza.sdk.models.TransactionByRefResponse
import com.solreza.sdk.models.TransactionDetailsResponse
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class PaymentAPIClientTest {

    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own server, port
     * and response queue.
     */
    private val server = MockWebServer()
    /**
     * The client is a shared singleton, so state from initialize outlives a test; setUp calls
     * initialize again every time.
     */
    private val api = PaymentAPIClient.shared
    private var savedBaseUrl: String? = null

    @Before
    fun setUp() {
        server.start()
        // Kept so tearDown can put back a base URL that another test class set, such as the
        // Harness gateway's; otherwise later tests in the same JVM would call a server that has
        // been shut down.
        savedBaseUrl = System.getProperty("solreza.baseUrl")
        // server.url("/") ends in a slash; the property holds the URL without it.
        System.setProperty("solreza.baseUrl", server.url("/").toString().trimEnd('/'))
        api.initialize("pk_test_any")
    }

    @After
    fun tearDown() {
        server.shutdown()
        savedBaseUrl?.let { System.setProperty("solreza.baseUrl", it) } ?: System.clearProperty("solreza.baseUrl")
    }

    /**
     * Blocks until the callback fires. The 70-second wait outlasts the client's 60-second timeout,
     * so the TIMEOUT case still reports in time; if await gives up first, result stays null and
     * the !! throws.
     */
    private fun fetch(): Result<TransactionDetailsResponse> {
        val latch = CountDownLatch(1)
        var result: Result<TransactionDetailsResponse>? = null
        api.getTransaction("txn_1") { result = it; latch.countDown() }
        latch.await(70, TimeUnit.SECONDS)
        return result!!
    }

    /**
     * Each call enqueues one response and uses it up with one request; the cast throws if the
     * fetch succeeded or failed with some other Throwable.
     */
    private fun errorFor(response: MockResponse): PaymentAPIError {
        server.enqueue(response)
        return fetch().exceptionOrNull() as PaymentAPIError
    }

    @Test
    fun mapsHttpStatusesToTypedErrors() {
        // Traced cases: a 401 with a message takes that message, and a bare 401 takes the fixed
        // text; a 400 becomes VALIDATION_ERROR; a 503 with an HTML body is reported as 500 with
        // the generic text; a 404 carrying "code" keeps that code.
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
        // takeRequest returns the oldest recorded request, the first 401, which shows the key
        // given to initialize travels in the X-Public-Key header.
        assertEquals("X-Public-Key", "pk_test_any", server.takeRequest().getHeader("X-Public-Key"))
    }

    @Test
    fun anUndecodableBodyIsADecodingError() {
        // A MockResponse is status 200 by default, so this error comes from parsing the truncated
        // JSON and not from the status.
        assertEquals("DECODING_ERROR", errorFor(MockResponse().setBody("""{"data": [1, 2""")).errorCode)
    }

    @Test
    fun aDroppedConnectionIsANetworkErrorAndASilentGatewayATimeout() {
        // DISCONNECT_AT_START drops the socket before any reply, while NO_RESPONSE keeps it open
        // and silent, so only the client's wait ends that request.
        assertEquals("NETWORK_ERROR", errorFor(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)).errorCode)
        // The client waits 60 seconds for an answer before it gives up.
        assertEquals("TIMEOUT", errorFor(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)).errorCode)
    }

    @Test
    fun aReleasedAppPrintsNoReplies() {
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // The autoflushing stream captures everything printed during the fetch; the finally
        // restores System.out even if the fetch throws.
        System.setOut(PrintStream(printed, true))
        try {
            server.enqueue(MockResponse().setBody("""{"data":{"id":"txn_1","customerDetails":{"email":"ada@example.com"}}}"""))
            assertEquals("txn_1", fetch().getOrThrow().id)
        } finally {
            System.setOut(stdout)
        }
        // The captured output is the assertion message, so a failure shows what leaked.
        assertFalse(printed.toString(), "ada@example.com" in printed.toString())
    }

    /**
     * This call is never executed; it only supplies a Request for the built responses and the call
     * argument of onResponse, so no network is used.
     */
    private val call = OkHttpClient().newCall(Request.Builder().url("http://localhost/").build())

    private fun reply(body: String) = Response.Builder().request(call.request()).protocol(Protocol.HTTP_1_1)
        .code(200).message("OK").body(body.toResponseBody("application/json".toMediaType())).build()

    @Test
    fun aTransactionWrappedInAnEnvelopeIsReadFromIt() {
        val body = """{"success":true,"message":"Done","data":{"transaction_id":"txn_9","system_tx_ref":"SRZ-9"}}"""
        var initiated: Result<InitiateTransactionResponse>? = null
        // The fields sit inside "data" with snake_case keys, yet transaction_id still reaches
        // transactionId.
        InitiateTransactionCallback({ initiated = it }, api).onResponse(call, reply(body))
        assertEquals("txn_9", initiated!!.getOrThrow().transactionId)

        var found: Result<TransactionByRefResponse>? = null
        // Here the record is nested twice under "data" with camelCase keys;
        // TransactionByRefTypeToken supplies the generic type used for decoding.
        RequestWithDataFallbackCallback<TransactionByRefResponse>({ found = it }, api, TransactionByRefTypeToken().type)
            .onResponse(call, reply("""{"data":{"data":{"systemTxRef":"SRZ-9","status":"SUCCESS"}}}"""))
        assertEquals("SRZ-9", found!!.getOrThrow().systemTxRef)
    }

    @Test
    fun aHandlerThatThrowsIsNotCalledAgainWithADecodingError() {
        val results = mutableListOf<Result<Any>>()
        assertThrows(IllegalStateException::class.java) {
            // The empty data decodes to a success, so the handler records it and then throws. The
            // test needs that exception to leave onResponse unchanged, and the handler to run only
            // once, not again with a decoding failure.
            PosCallback({ results += it; check(it.isFailure) { "the host's handler fails" } }, api)
                .onResponse(call, reply("""{"success":true,"data":{}}"""))
        }
        assertEquals(1, results.size)
    }
}
