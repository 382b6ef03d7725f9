/*
 * Sends asynchronous JSON requests to the payment API and turns each reply into a Kotlin Result
 * delivered to a caller-supplied callback. Each public method picks an endpoint and a response
 * shape, then hands off to one of two generic helpers. The helpers build an OkHttp request with
 * JSON headers, the public key and, for POST, an idempotency key, enqueue it, and map the outcome:
 * non-2xx statuses go through parseHTTPError, socket timeouts and other IO failures become timeout
 * or network errors, and parse failures become decoding errors. publicKey is shared mutable state
 * read by every request, so initialize should run before any call that needs the key. Many replies
 * arrive in a {"data": ...} envelope, which is unwrapped either inside requestWithDataFallback or
 * by mapping an APIDataWrapper result.
 */
package com.solreza.sdk.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.api.APIConfig.Endpoints
import com.solreza.sdk.models.APIDataWrapper
import com.solreza.sdk.models.AuthenticateCardRequest
import com.solreza.sdk.models.AuthenticateCardResponse
import com.solreza.sdk.models.BankTransferProviderResponse
import com.solreza.sdk.models.InitiateBankTransferRequest
import com.solreza.sdk.models.InitiateBankTransferResponse
import com.solreza.sdk.models.InitiateNetAppsMarketplaceRequest
import com.solreza.sdk.models.InitiateNetAppsMarketplaceResponse
import com.solreza.sdk.models.InitiatePayattitudeRequest
import com.solreza.sdk.models.InitiatePayattitudeResponse
import com.solreza.sdk.models.InitiatePosRequest
import com.solreza.sdk.models.InitiatePosResponse
import com.solreza.sdk.models.InitiateTransactionRequest
import com.solreza.sdk.models.InitiateTransactionResponse
import com.solreza.sdk.models.InitiateUSSDCodeRequest
import com.solreza.sdk.models.InitiateUSSDCodeResponse
import com.solreza.sdk.models.MapDeserializer
import com.solreza.sdk.models.ProcessCardRequest
import com.solreza.sdk.models.ProcessCardResponse
import com.solreza.sdk.models.ProcessSavedCardRequest
import com.solreza.sdk.models.SavedCard
import com.solreza.sdk.models.SavedCardsResponseWrapper
import com.solreza.sdk.models.SelectChannelRequest
import com.solreza.sdk.models.SelectChannelResponse
import com.solreza.sdk.models.TestCard
import com.solreza.sdk.models.TestCardsResponseWrapper
import com.solreza.sdk.models.TransactionByRefResponse
import com.solreza.sdk.models.TransactionDetailsResponse
import com.solreza.sdk.models.TransactionStatus
import com.solreza.sdk.models.TransactionStatusDeserializer
import com.solreza.sdk.models.USSDBank
import com.solreza.sdk.models.USSDBanksResponseWrapper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * HTTP client for the Payment API
 *
 * Uses OkHttp with callback-based async requests.
 * Singleton available through [shared].
 */
class PaymentAPIClient private constructor() {

    /**
     * shared is built when the companion is first touched, and every caller works through this one
     * instance and its single publicKey.
     */
    companion object {
        val shared = PaymentAPIClient()
        /**
         * Used for every serialized body, including the empty body sent for a POST with no
         * payload.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * One client is reused for all calls, so these limits apply to every endpoint; exceeding one
     * surfaces as a SocketTimeoutException, which the callbacks report as timeoutError.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(APIConfig.TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(APIConfig.TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    // Map<String, Any?> TypeToken for Gson
    private val mapType: Type = object : TypeToken<Map<String, Any?>>() {}.type

    /**
     * MapDeserializer is registered against the exact Map<String, Any?> type, so only values
     * declared with that generic type go through it; TransactionStatus fields always use the
     * custom deserializer.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(TransactionStatus::class.java, TransactionStatusDeserializer())
        .registerTypeAdapter(mapType, MapDeserializer())
        .create()

    /**
     * Stays empty until initialize runs; the generic helpers leave out the X-Public-Key header
     * while it is empty.
     */
    var publicKey: String = ""
        private set

    /**
     * Set only by initialize and never cleared; nothing in this class reads it.
     */
    var isInitialized: Boolean = false
        private set

    /**
     * Initialize the SDK with a public key
     */
    fun initialize(publicKey: String) {
        // No check is made on the key, so a later call simply replaces it, and an empty string
        // still marks the client initialized while the helpers keep omitting the header.
        this.publicKey = publicKey
        this.isInitialized = true
    }

    // ============================================
    // Core HTTP Methods
    // ============================================

    private inline fun <reified T> request(
        method: String,
        endpoint: String,
        body: Any? = null,
        idempotencyKey: String? = null,
        crossinline onResult: (Result<T>) -> Unit
    ) {
        // The endpoint is a path such as "/transactions/initiate", and APIConfig.fullURL resolves
        // it to the absolute address.
        val url = APIConfig.fullURL(endpoint)

        val requestBuilder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")

        // Set per request from the current value, so a key set by initialize applies to every
        // request built after it.
        if (publicKey.isNotEmpty()) {
            requestBuilder.header("X-Public-Key", publicKey)
        }

        // A caller-supplied key is reused as is; otherwise each call draws a fresh random UUID, so
        // two separate calls never share a key.
        if (method == "POST") {
            val key = idempotencyKey ?: UUID.randomUUID().toString()
            requestBuilder.header("X-Idempotency-Key", key)
        }

        // A null body gives a null requestBody, which the method switch below handles.
        val requestBody = body?.let {
            gson.toJson(it).toRequestBody(JSON_MEDIA_TYPE)
        }

        // OkHttp's post needs a non-null body, hence the empty JSON-typed fallback; delete accepts
        // null. Any other method string skips this switch, so the builder keeps its default GET.
        when (method) {
            "GET" -> requestBuilder.get()
            "POST" -> requestBuilder.post(requestBody ?: "".toRequestBody(JSON_MEDIA_TYPE))
            "DELETE" -> requestBuilder.delete(requestBody)
        }

        // Logging runs only in debug mode, and the body is serialized a second time just for this
        // print.
        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] $method $url")
            if (body != null) println("[SolreZaSDK] Body: ${gson.toJson(body)}")
        }

        val call = client.newCall(requestBuilder.build())

        // enqueue returns at once; both callbacks run on OkHttp's background threads, so onResult
        // is never invoked on the caller's thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (PaymentSDK.debugMode) {
                    println("[SolreZaSDK] Network error: ${e.javaClass.simpleName}: ${e.localizedMessage}")
                }

                // SocketTimeoutException is an IOException subtype, so it must be tested first to
                // stand apart from the generic network error.
                val error = when (e) {
                    is SocketTimeoutException -> PaymentAPIError.timeoutError()
                    else -> PaymentAPIError.networkError()
                }

                onResult(Result.failure(error))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the body has been read once into a string.
                response.use { resp ->
                    val responseBody = resp.body?.string() ?: ""

                    if (PaymentSDK.debugMode) {
                        println("[SolreZaSDK] Response ${resp.code}")
                        // Only the first 500 characters are printed, to keep large replies
                        // readable.
                        println("[SolreZaSDK] Data: ${responseBody.take(500)}")
                    }

                    // Any status outside 200 to 299, for example 404, stops here and never reaches
                    // JSON decoding.
                    if (resp.code !in 200..299) {
                        onResult(Result.failure(parseHTTPError(resp.code, responseBody)))
                        return
                    }

                    val decoded = try {
                        // Use TypeToken to properly handle generic types; an empty body reads as
                        // null, which is no result either.
                        val type = object : TypeToken<T>() {}.type
                        val result = gson.fromJson<T>(responseBody, type) ?: throw PaymentAPIError.decodingError()
                        Result.success(result)
                    } catch (e: Exception) {
                        if (PaymentSDK.debugMode) {
                            println("[SolreZaSDK] Decoding error: ${e.message}")
                        }
                        // Every decoding exception collapses into one decodingError, and the
                        // underlying message appears only in debug output.
                        Result.failure(PaymentAPIError.decodingError())
                    }
                    // Called outside the try, so an exception thrown by the caller's own handler
                    // is not taken for a decoding error and reported a second time.
                    onResult(decoded)
                }
            }
        })
    }

    private inline fun <reified T> requestWithDataFallback(
        method: String,
        endpoint: String,
        body: Any? = null,
        idempotencyKey: String? = null,
        crossinline onResult: (Result<T>) -> Unit
    ) {
        // Request building repeats the request helper exactly: same headers, the same
        // idempotency-key rule and the same method switch.
        val url = APIConfig.fullURL(endpoint)

        val requestBuilder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")

        if (publicKey.isNotEmpty()) {
            requestBuilder.header("X-Public-Key", publicKey)
        }

        if (method == "POST") {
            val key = idempotencyKey ?: UUID.randomUUID().toString()
            requestBuilder.header("X-Idempotency-Key", key)
        }

        val requestBody = body?.let {
            gson.toJson(it).toRequestBody(JSON_MEDIA_TYPE)
        }

        when (method) {
            "GET" -> requestBuilder.get()
            "POST" -> requestBuilder.post(requestBody ?: "".toRequestBody(JSON_MEDIA_TYPE))
            "DELETE" -> requestBuilder.delete(requestBody)
        }

        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] $method $url")
            if (body != null) println("[SolreZaSDK] Body: ${gson.toJson(body)}")
        }

        val call = client.newCall(requestBuilder.build())

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (PaymentSDK.debugMode) {
                    println("[SolreZaSDK] Network error: ${e.javaClass.simpleName}: ${e.localizedMessage}")
                }

                val error = when (e) {
                    is SocketTimeoutException -> PaymentAPIError.timeoutError()
                    else -> PaymentAPIError.networkError()
                }

                onResult(Result.failure(error))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { resp ->
                    val responseBody = resp.body?.string() ?: ""

                    if (PaymentSDK.debugMode) {
                        println("[SolreZaSDK] Response ${resp.code}")
                        println("[SolreZaSDK] Data: ${responseBody.take(500)}")
                    }

                    if (resp.code !in 200..299) {
                        onResult(Result.failure(parseHTTPError(resp.code, responseBody)))
                        return
                    }

                    val decoded = try {
                        // The API wraps response in {"data": {...}}
                        val wrapperType = object : TypeToken<APIDataWrapper<T>>() {}.type
                        // The reply is first read as an envelope; if "data" is absent or null, the
                        // whole body is parsed as T instead. For example, {"data":{"id":"a"}}
                        // yields the inner object, while {"id":"a"} gives a null data and goes to
                        // the direct parse.
                        val wrapper: APIDataWrapper<T>? = gson.fromJson(responseBody, wrapperType)
                        val data = wrapper?.data
                        if (data != null) {
                            Result.success(data)
                        } else {
                            // Try direct parse if not wrapped
                            val type = object : TypeToken<T>() {}.type
                            // The second parse reads the same string again; if it throws or an
                            // empty body reads as null, the catch below reports a decoding error.
                            val result = gson.fromJson<T>(responseBody, type) ?: throw PaymentAPIError.decodingError()
                            Result.success(result)
                        }
                    } catch (e: Exception) {
                        if (PaymentSDK.debugMode) {
                            println("[SolreZaSDK] Decoding error: ${e.message}")
                        }
                        Result.failure(PaymentAPIError.decodingError())
                    }
                    onResult(decoded)
                }
            }
        })
    }

    /**
     * Parse server's JSON error response into typed PaymentAPIError
     */
    internal fun parseHTTPError(statusCode: Int, body: String): PaymentAPIError {
        // A local class keeps this shape private to error parsing; keys missing from the JSON
        // leave message or code null.
        data class ErrorBody(val message: String?, val code: String?)

        // A body that is not JSON, such as an HTML error page, throws here and becomes null, so
        // the fixed default messages are used.
        val errorBody = try {
            gson.fromJson(body, ErrorBody::class.java)
        } catch (e: Exception) {
            null
        }

        // For example, 401 with {"message":"Bad key"} gives unauthorized("Bad key"), 503 with an
        // empty body gives the default server message, and 404 or 403 falls to the generic error
        // carrying the status and any "code" field.
        return when (statusCode) {
            401 -> PaymentAPIError.unauthorized(errorBody?.message ?: "Invalid API key.")
            400 -> PaymentAPIError.validationError(errorBody?.message ?: "Invalid request")
            in 500..599 -> PaymentAPIError.serverError(errorBody?.message ?: "Server error. Please try again later.")
            else -> PaymentAPIError(
                errorBody?.message ?: "An error occurred",
                statusCode,
                errorBody?.code
            )
        }
    }

    // ============================================
    // Payment API Methods
    // ============================================

    /**
     * Initiate a new transaction
     */
    fun initiateTransaction(
        request: InitiateTransactionRequest,
        onResult: (Result<InitiateTransactionResponse>) -> Unit
    ) {
        // Uses the fallback helper, so both enveloped and bare transaction objects decode; no
        // idempotency key is passed, so each call draws a random one.
        requestWithDataFallback("POST", Endpoints.INITIATE_TRANSACTION, request, onResult = onResult)
    }

    /**
     * Get transaction details by ID
     */
    fun getTransaction(
        transactionId: String,
        onResult: (Result<TransactionDetailsResponse>) -> Unit
    ) {
        // The ID is placed into the path as given, without URL encoding.
        requestWithDataFallback("GET", "${Endpoints.GET_TRANSACTION}/$transactionId", onResult = onResult)
    }

    /**
     * Get transaction details by system reference
     */
    fun getTransactionByRef(
        systemTxRef: String,
        onResult: (Result<TransactionByRefResponse>) -> Unit
    ) {
        requestWithDataFallback("GET", "${Endpoints.GET_TRANSACTION_BY_REF}/$systemTxRef", onResult = onResult)
    }

    /**
     * Select the payment channel for a transaction
     */
    internal fun selectChannel(
        selectRequest: SelectChannelRequest,
        onResult: (Result<SelectChannelResponse>) -> Unit
    ) {
        // The helper decodes the envelope, then mapCatching turns a missing data field into a
        // decodingError failure; unlike the fallback helper, no bare-object parse is attempted.
        request<APIDataWrapper<SelectChannelResponse>>("POST", Endpoints.SELECT_CHANNEL, selectRequest) { result ->
            onResult(result.mapCatching { it.data ?: throw PaymentAPIError.decodingError("No data in response") })
        }
    }

    /**
     * Get bank transfer providers with performance metrics
     */
    fun getBankTransferProviders(onResult: (Result<List<BankTransferProviderResponse>>) -> Unit) {
        // The list is decoded straight from the top-level body, with no envelope step.
        request("GET", Endpoints.BANK_TRANSFER_PROVIDERS, onResult = onResult)
    }

    /**
     * Initiate a bank transfer payment
     */
    fun initiateBankTransfer(
        bankRequest: InitiateBankTransferRequest,
        onResult: (Result<InitiateBankTransferResponse>) -> Unit
    ) {
        // The transfer's reference serves as the idempotency key, so repeating the call with the
        // same reference sends the same key.
        request("POST", Endpoints.INITIATE_BANK_TRANSFER, bankRequest, bankRequest.reference, onResult)
    }

    /**
     * Process a card payment with full card details
     */
    internal fun processCard(
        transactionId: String,
        cardRequest: ProcessCardRequest,
        onResult: (Result<ProcessCardResponse>) -> Unit
    ) {
        // A missing data field becomes a failure with "No data in response"; HTTP and network
        // failures pass through mapCatching unchanged.
        request<APIDataWrapper<ProcessCardResponse>>("POST", "${Endpoints.PROCESS_CARD}/$transactionId/process", cardRequest) { result ->
            onResult(result.mapCatching { it.data ?: throw PaymentAPIError.decodingError("No data in response") })
        }
    }

    /**
     * Authenticate a card transaction
     */
    fun authenticateCard(
        transactionId: String,
        authRequest: AuthenticateCardRequest,
        onResult: (Result<AuthenticateCardResponse>) -> Unit
    ) {
        request<APIDataWrapper<AuthenticateCardResponse>>("POST", "${Endpoints.AUTHENTICATE_CARD}/$transactionId/authenticate", authRequest) { result ->
            onResult(result.mapCatching { it.data ?: throw PaymentAPIError.decodingError("No data in response") })
        }
    }

    /**
     * Get saved cards for a transaction
     */
    fun getSavedCards(
        transactionId: String,
        onResult: (Result<List<SavedCard>>) -> Unit
    ) {
        // map hands back the wrapper's data list; a failed request passes through untouched.
        request<SavedCardsResponseWrapper>("GET", "${Endpoints.SAVED_CARDS}/$transactionId/saved-cards") { result ->
            onResult(result.map { it.data })
        }
    }

    /**
     * Process a payment with a saved card
     */
    fun processSavedCard(
        transactionId: String,
        cardRequest: ProcessSavedCardRequest,
        onResult: (Result<ProcessCardResponse>) -> Unit
    ) {
        // Posts to the same process endpoint as processCard, differing only in the request body
        // type.
        request<APIDataWrapper<ProcessCardResponse>>("POST", "${Endpoints.PROCESS_CARD}/$transactionId/process", cardRequest) { result ->
            onResult(result.mapCatching { it.data ?: throw PaymentAPIError.decodingError("No data in response") })
        }
    }

    /**
     * Delete a saved card
     */
    fun deleteSavedCard(
        transactionId: String,
        cardId: String,
        onResult: (Result<Unit>) -> Unit
    ) {
        // Builds its own request instead of using the helpers, so there is no Accept header, no
        // idempotency key, no debug logging and no parsing of the reply.
        val url = APIConfig.fullURL("${Endpoints.DELETE_SAVED_CARD}/$transactionId/saved-cards/$cardId")
        // X-Public-Key is set here even while publicKey is still empty.
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Content-Type", "application/json")
            .header("X-Public-Key", publicKey)
            .delete()

        client.newCall(requestBuilder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val error = when (e) {
                    is SocketTimeoutException -> PaymentAPIError.timeoutError()
                    else -> PaymentAPIError.networkError()
                }
                onResult(Result.failure(error))
            }

            override fun onResponse(call: Call, response: Response) {
                // Any 2xx status counts as success; every other status, such as 401 or 404, is
                // reported as serverError("Failed to delete card"). The reply is not read.
                response.close()
                if (response.isSuccessful) {
                    onResult(Result.success(Unit))
                } else {
                    onResult(Result.failure(PaymentAPIError.serverError("Failed to delete card")))
                }
            }
        })
    }

    /**
     * Get test cards for a transaction
     */
    fun getTestCards(
        transactionId: String,
        onResult: (Result<List<TestCard>>) -> Unit
    ) {
        // As with saved cards, the list is read from the wrapper's data field by a plain map.
        request<TestCardsResponseWrapper>("GET", "${Endpoints.TEST_CARDS}/$transactionId/test-cards") { result ->
            onResult(result.map { it.data })
        }
    }

    // ============================================
    // USSD Payment Methods
    // ============================================

    /**
     * Get list of USSD banks
     */
    fun getUSSDBanks(onResult: (Result<List<USSDBank>>) -> Unit) {
        // The bank list sits one level deeper, under data.banks.
        request<USSDBanksResponseWrapper>("GET", Endpoints.USSD_BANKS) { result ->
            onResult(result.map { it.data.banks })
        }
    }

    /**
     * Initiate USSD payment with bank short code
     */
    fun initiateUSSDCode(
        transactionId: String,
        ussdRequest: InitiateUSSDCodeRequest,
        onResult: (Result<InitiateUSSDCodeResponse>) -> Unit
    ) {
        // Uses the same envelope unwrapping as the card calls, so a reply with no data field fails
        // with "No data in response".
        request<APIDataWrapper<InitiateUSSDCodeResponse>>("POST", "${Endpoints.USSD_INITIATE_CODE}/$transactionId/initiate/code", ussdRequest) { result ->
            onResult(result.mapCatching { it.data ?: throw PaymentAPIError.decodingError("No data in response") })
        }
    }

    /**
     * Initiate Pay Attitude payment
     */
    fun initiatePayattitude(
        transactionId: String,
        payRequest: InitiatePayattitudeRequest,
        onResult: (Result<InitiatePayattitudeResponse>) -> Unit
    ) {
        // Posts to the push route under the same transaction's USSD path and applies the same data
        // unwrapping as the code-based call.
        request<APIDataWrapper<InitiatePayattitudeResponse>>("POST", "${Endpoints.USSD_INITIATE_PAYATTITUDE}/$transactionId/initiate/push", payRequest) { result ->
            onResult(result.mapCatching { it.data ?: throw PaymentAPIError.decodingError("No data in response") })
        }
    }

    // ============================================
    // NetApps Marketplace Methods
    // ============================================

    /**
     * Initiate a NetApps Marketplace payment
     */
    fun initiateNetAppsMarketplace(
        transactionId: String,
        marketplaceRequest: InitiateNetAppsMarketplaceRequest,
        onResult: (Result<InitiateNetAppsMarketplaceResponse>) -> Unit
    ) {
        // The marketplace reply is unwrapped the same way, and a missing data field becomes a
        // decoding failure.
        request<APIDataWrapper<InitiateNetAppsMarketplaceResponse>>("POST", "${Endpoints.NETAPPS_MARKETPLACE_INITIATE}/$transactionId/initiate", marketplaceRequest) { result ->
            onResult(result.mapCatching { it.data ?: throw PaymentAPIError.decodingError("No data in response") })
        }
    }

    // ============================================
    // NetAppsPOS Methods
    // ============================================

    /**
     * Initiate a NetAppsPOS payment
     */
    fun initiatePos(
        systemTxRef: String,
        posRequest: InitiatePosRequest,
        onResult: (Result<InitiatePosResponse>) -> Unit
    ) {
        // Unlike the other payment calls, the path is keyed by the system transaction reference
        // rather than a transaction ID.
        request<APIDataWrapper<InitiatePosResponse>>("POST", "${Endpoints.POS_INITIATE}/$systemTxRef/initiate", posRequest) { result ->
            onResult(result.mapCatching { it.data ?: throw PaymentAPIError.decodingError("No data in response") })
        }
    }
}
