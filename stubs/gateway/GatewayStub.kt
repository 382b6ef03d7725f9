/*
 * A stand-in for the payment gateway, which cannot be had here. It is a small HTTP server on the
 * JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free port, with a thread pool so that an
 * open event stream does not hold up other calls. It keeps transactions in memory and answers the
 * paths that PaymentAPIClient and TransactionPoller call, under /api/v1, in the shapes they
 * decode; merchants and the channels' fixed lists come from the JSON files in data/. Every answer
 * is worked out from the request and the transaction's state. What the customer's bank or card
 * network would tell the real gateway arrives through POST /sandbox/transactions/{ref}/status.
 * Tests and the example start it and point the SDK at it with the system property solreza.baseUrl.
 */
package stubs.gateway

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class GatewayStub(private val dataDir: File = File("stubs/gateway/data")) {

    class Merchant(
        val publicKey: String = "", val businessName: String = "", val live: Boolean = false,
        val terminalId: String = "", val mid: String = ""
    )

    class TestCard(
        val cardNumber: String = "", val cardType: String = "", val expirationMonth: Int = 0, val expirationYear: Int = 0,
        val flowType: String = "", val description: String = "", val cvv: String = "", val cardHolderName: String = ""
    )

    class SavedCard(
        val id: String, val cardToken: String, val maskedPan: String, val cardHolderName: String, val cardType: String,
        val expiryMonth: Int, val expiryYear: Int, @Transient val flowType: String,
        val isActive: Boolean = true, val isDefault: Boolean = false
    )

    /** A card payment waiting for 3-D Secure: device collection, then the challenge. */
    class CardAttempt(val id: String, val clientReference: String, val flowType: String)

    class Transaction(
        val id: String,
        val systemTxRef: String,
        val merchantRef: String,
        val merchant: Merchant,
        val amount: Double,
        val currency: String,
        val chargeAllocation: String,
        val narration: String,
        val customer: JsonObject,
        @Volatile var channel: String
    ) {
        @Volatile var status = "INITIATED"
        /** The one-time account issued last; only its expiry expires the transaction. */
        @Volatile var accountNumber: String? = null
        val streams = CopyOnWriteArrayList<BlockingQueue<String>>()
        val isFinal: Boolean get() = status in FINAL_STATUSES

        fun details(): Map<String, Any?> = linkedMapOf(
            "id" to id,
            "merchantRef" to merchantRef,
            "systemTxRef" to systemTxRef,
            "amount" to amount,
            "amountToDebit" to amount,
            "currency" to currency,
            "chargeAllocation" to chargeAllocation,
            "paymentChannelCode" to channel,
            "selectedChannel" to channel,
            "status" to status,
            "narration" to narration,
            "customerDetails" to customer,
            "completed" to isFinal
        )
    }

    /** One request being answered, with the groups its route's pattern captured from the path. */
    class Call(val exchange: HttpExchange, val groups: List<String>) {
        val query: Map<String, String> = form(exchange.requestURI.rawQuery ?: "")

        fun text(): String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

        fun reply(status: Int, body: String, contentType: String = "application/json") {
            val bytes = body.toByteArray()
            exchange.responseHeaders.set("Content-Type", "$contentType; charset=utf-8")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        }

        fun json(status: Int, body: Any) = reply(status, GSON.toJson(body))

        fun error(status: Int, message: String, code: String) = json(status, mapOf("message" to message, "code" to code))

        /** The request's JSON object, or null after answering 400. */
        fun body(): JsonObject? {
            val parsed = runCatching { JsonParser.parseString(text()) }.getOrNull()
            if (parsed != null && parsed.isJsonObject) return parsed.asJsonObject
            error(400, "The request body must be a JSON object", "VALIDATION_ERROR")
            return null
        }
    }

    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Unit)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = mutableListOf<Route>()
    private val merchants: Map<String, Merchant> =
        load<List<Merchant>>("merchants.json").associateBy { it.publicKey }
    /** Every transaction by id; tests read it to check what the SDK sent. */
    val transactions = ConcurrentHashMap<String, Transaction>()
    private val transactionsByRef = ConcurrentHashMap<String, Transaction>()
    private val ussdBanks: List<Map<String, Any>> = load("ussd-banks.json")
    private val testCards: List<TestCard> = load("test-cards.json")
    private val savedCards = ConcurrentHashMap<String, MutableList<SavedCard>>()
    private val cardAttempts = ConcurrentHashMap<String, CardAttempt>()
    private val bankProviders: List<Map<String, Any>> = load("bank-providers.json")
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "gateway-stub-timer").apply { isDaemon = true } }

    /** How long a one-time bank transfer account stays open before the transaction expires. */
    var accountLifetimeSeconds = 30L * 60
    private val sequence = AtomicLong(System.currentTimeMillis() % 1_000_000_000L)

    /** How often an idle event stream sends "data: keepalive". */
    var keepaliveSeconds = 5L

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("POST", "/api/v1/transactions/initiate") { initiate(it) }
        route("GET", "/api/v1/transactions/ref/([^/]+)") { call ->
            transaction(call, call.groups[0], byRef = true)?.let { call.json(200, mapOf("success" to true, "data" to it.details())) }
        }
        route("POST", "/api/v1/transactions/select-channel") { selectChannel(it) }
        route("GET", "/api/v1/transactions/sse/([^/]+)/subscribe") { stream(it) }
        route("GET", "/api/v1/transactions/([^/]+)") { call ->
            transaction(call, call.groups[0])?.let { call.json(200, mapOf("success" to true, "data" to it.details())) }
        }
        route("POST", "/api/v1/sandbox/transactions/([^/]+)/status") { sandboxStatus(it) }

        route("GET", "/api/v1/payments/ussd/banks/ussd-code") { call ->
            if (merchant(call) != null) call.json(200, wrapped(mapOf("banks" to ussdBanks)))
        }
        route("POST", "/api/v1/payments/ussd/([^/]+)/initiate/code") { ussdCode(it) }
        route("POST", "/api/v1/payments/ussd/([^/]+)/initiate/push") { payAttitudePush(it) }
        route("POST", "/api/v1/payments/netapps/([^/]+)/initiate") { moniFlowCheckout(it) }
        route("GET", "/api/v1/payments/card/([^/]+)/test-cards") { call ->
            transaction(call, call.groups[0])?.let { call.json(200, wrapped(if (it.merchant.live) emptyList() else testCards)) }
        }
        route("POST", "/api/v1/payments/card/([^/]+)/process") { processCard(it) }
        route("POST", "/api/v1/payments/card/([^/]+)/authenticate") { authenticateCard(it) }
        route("POST", "/api/v1/payments/card/([^/]+)/payment-complete") { challengeComplete(it) }
        route("GET", "/api/v1/payments/card/([^/]+)/saved-cards") { call ->
            transaction(call, call.groups[0])?.let { call.json(200, wrapped(savedCardsOf(it))) }
        }
        route("DELETE", "/api/v1/payments/card/([^/]+)/saved-cards/([^/]+)") { call ->
            val tx = transaction(call, call.groups[0]) ?: return@route
            if (savedCardsOf(tx).removeIf { it.id == call.groups[1] }) call.json(200, mapOf("success" to true))
            else call.error(404, "No saved card ${call.groups[1]}", "NOT_FOUND")
        }
        route("GET", "/api/v1/payments/bank-transfer/providers/performance") { call ->
            if (merchant(call) != null) call.json(200, bankProviders)
        }
        route("POST", "/api/v1/payments/bank-transfer/initiate") { bankTransfer(it) }
        route("POST", "/api/v1/payments/netpos/([^/]+)/initiate") { posSession(it) }
        route("GET", "/checkout/([^/]+)") { checkoutPage(it) }
        route("POST", "/checkout/([^/]+)/pay") { checkoutPay(it) }
        route("GET", "/checkout/([^/]+)/success") { checkoutSuccess(it) }

        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "gateway-stub").apply { isDaemon = true } }
        server.createContext("/") { exchange -> dispatch(exchange) }
    }

    fun start(): GatewayStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(method: String, pattern: String, handler: (Call) -> Unit) {
        routes += Route(method, Regex(pattern), handler)
    }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            for (route in routes) {
                if (route.method != exchange.requestMethod) continue
                val match = route.pattern.matchEntire(path) ?: continue
                route.handler(Call(exchange, match.groupValues.drop(1)))
                return
            }
            Call(exchange, emptyList()).error(404, "No such path", "NOT_FOUND")
        } catch (e: Exception) {
            runCatching { Call(exchange, emptyList()).error(500, "Gateway error", "SERVER_ERROR") }
        } finally {
            exchange.close()
        }
    }

    private inline fun <reified T> load(name: String): T =
        GSON.fromJson(File(dataDir, name).readText(), object : TypeToken<T>() {}.type)

    // MARK: - Merchants and transactions

    /** The merchant whose public key the request carries, or null after answering 401. */
    private fun merchant(call: Call, key: String? = call.exchange.requestHeaders.getFirst("X-Public-Key")): Merchant? {
        merchants[key]?.let { return it }
        call.error(401, "Invalid public key", "UNAUTHORIZED")
        return null
    }

    /** The caller's transaction by id or by system reference, or null after answering 401 or 404. */
    private fun transaction(call: Call, key: String, byRef: Boolean = false, publicKey: String? = null): Transaction? {
        val merchant = (if (publicKey != null) merchant(call, publicKey) else merchant(call)) ?: return null
        val tx = (if (byRef) transactionsByRef[key] else transactions[key])?.takeIf { it.merchant === merchant }
        if (tx == null) call.error(404, "Transaction not found", "NOT_FOUND")
        return tx
    }

    private fun nextNumber(): Long = sequence.incrementAndGet()

    private fun wrapped(data: Any) = mapOf("success" to true, "data" to data)

    /**
     * The caller's transaction for a channel payment, by id or by system reference, or null after
     * answering: it must be the merchant's, not final yet, and, unless [testModeToo], a live one.
     */
    private fun payableTransaction(
        call: Call, testModeToo: Boolean = false, key: String = call.groups[0], byRef: Boolean = false
    ): Transaction? {
        val tx = transaction(call, key, byRef) ?: return null
        when {
            tx.isFinal -> call.error(409, "Transaction is already ${tx.status}", "ALREADY_FINAL")
            !tx.merchant.live && !testModeToo -> call.error(400, "This channel is available in live mode only", "LIVE_MODE_ONLY")
            else -> return tx
        }
        return null
    }

    private fun initiate(call: Call) {
        val merchant = merchant(call) ?: return
        val body = call.body() ?: return
        val amount = body.get("amount")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong ?: 0L
        val customer = body.get("customerDetails")?.takeIf { it.isJsonObject }?.asJsonObject
        val missing = listOf("merchantRef", "currency", "paymentChannelCode", "narration")
            .filter { body.get(it)?.takeIf { e -> e.isJsonPrimitive }?.asString.isNullOrBlank() }
        if (amount <= 0 || customer == null || missing.isNotEmpty()) {
            val what = missing + listOfNotNull("amount".takeIf { amount <= 0 }, "customerDetails".takeIf { customer == null })
            call.error(400, "Missing or invalid: ${what.joinToString()}", "VALIDATION_ERROR")
            return
        }
        val number = nextNumber()
        val tx = Transaction(
            id = "txn_$number",
            systemTxRef = "SRZ%012d".format(number),
            merchantRef = body.get("merchantRef").asString,
            merchant = merchant,
            amount = amount / 100.0,
            currency = body.get("currency").asString,
            chargeAllocation = body.get("chargeAllocation")?.asString ?: "CUSTOMER",
            narration = body.get("narration").asString,
            customer = customer!!,
            channel = body.get("paymentChannelCode").asString.let { CHANNEL_ALIASES[it] ?: it }
        )
        transactions[tx.id] = tx
        transactionsByRef[tx.systemTxRef] = tx
        call.json(200, mapOf("success" to true, "data" to linkedMapOf(
            "transactionId" to tx.id,
            "systemTxRef" to tx.systemTxRef,
            "merchantRef" to tx.merchantRef,
            "status" to tx.status,
            "businessName" to merchant.businessName,
            "amount" to tx.amount,
            "currency" to tx.currency,
            "message" to "Transaction initiated",
            "channels" to CHANNELS.map { (code, name) -> mapOf("code" to code, "name" to name, "isActive" to true) },
            "live" to merchant.live
        )))
    }

    private fun selectChannel(call: Call) {
        val body = call.body() ?: return
        val tx = transaction(call, body.get("transactionId")?.asString ?: "") ?: return
        val code = body.get("channelCode")?.asString ?: ""
        if (CHANNELS.none { it.first == code } && CHANNEL_ALIASES[code] == null) {
            call.error(400, "Unknown channel: $code", "VALIDATION_ERROR")
            return
        }
        tx.channel = CHANNEL_ALIASES[code] ?: code
        call.json(200, mapOf("success" to true, "data" to mapOf(
            "status" to "SUCCESS", "message" to "Channel ${tx.channel} selected", "data" to emptyMap<String, Any>()
        )))
    }

    /** Moves a transaction that is not final yet to [status] and tells its open streams; false when it was final. */
    fun changeStatus(tx: Transaction, status: String): Boolean {
        synchronized(tx) {
            if (tx.isFinal) return false
            tx.status = status
        }
        val event = GSON.toJson(tx.details())
        tx.streams.forEach { it.offer(event) }
        return true
    }

    private fun sandboxStatus(call: Call) {
        val tx = transactionsByRef[call.groups[0]]
            ?: return call.error(404, "Transaction not found", "NOT_FOUND")
        val body = call.body() ?: return
        val status = body.get("status")?.asString
        if (status != "SUCCESS" && status != "FAILED") {
            call.error(400, "status must be SUCCESS or FAILED", "VALIDATION_ERROR")
            return
        }
        if (!changeStatus(tx, status)) {
            call.error(409, "Transaction is already ${tx.status}", "ALREADY_FINAL")
            return
        }
        call.json(200, mapOf("success" to true, "data" to tx.details()))
    }

    /**
     * The status event stream: the current status at once, then an event on each change and
     * "data: keepalive" whenever nothing happened for keepaliveSeconds; it ends after a final status.
     */
    private fun stream(call: Call) {
        val tx = transaction(call, call.groups[0], byRef = true, publicKey = call.query["publicKey"]) ?: return
        val queue = LinkedBlockingQueue<String>()
        tx.streams += queue
        try {
            call.exchange.responseHeaders.set("Content-Type", "text/event-stream")
            call.exchange.responseHeaders.set("Cache-Control", "no-cache")
            call.exchange.sendResponseHeaders(200, 0)
            val out = call.exchange.responseBody
            var event: String? = GSON.toJson(tx.details())
            while (true) {
                out.write("data: ${event ?: "keepalive"}\n\n".toByteArray())
                out.flush()
                if (tx.isFinal) break
                event = queue.poll(keepaliveSeconds, TimeUnit.SECONDS)
            }
        } finally {
            tx.streams -= queue
        }
    }

    // MARK: - USSD, PayAttitude and MoniFlow

    private fun ussdCode(call: Call) {
        val tx = payableTransaction(call) ?: return
        val bankCode = call.body()?.get("bankCode")?.asString ?: return
        val bank = ussdBanks.firstOrNull { it["code"] == bankCode && it["ussdSupported"] == true }
        if (bank == null) {
            call.json(200, mapOf("success" to false, "data" to mapOf(
                "success" to false, "message" to "Bank $bankCode does not offer USSD payments"
            )))
            return
        }
        tx.channel = "ussd_code"
        changeStatus(tx, "PENDING")
        val code = "*${bank["ussdPrefix"]}*000*${tx.systemTxRef.takeLast(8)}#"
        call.json(200, wrapped(mapOf("success" to true, "message" to "USSD code generated", "data" to mapOf(
            "transactionReference" to tx.systemTxRef, "status" to tx.status,
            "statusMessage" to "Dial the code to pay", "ussdCode" to code
        ))))
    }

    /** A push request to the customer's phone; only Nigerian mobile numbers can receive one. */
    private fun payAttitudePush(call: Call) {
        val tx = payableTransaction(call) ?: return
        val phone = call.body()?.get("customerPhone")?.asString ?: return
        if (!phone.matches(Regex("(0|234)[789][01]\\d{8}"))) {
            call.json(200, wrapped(mapOf("success" to false, "message" to "$phone is not registered for PayAttitude")))
            return
        }
        tx.channel = "ussd_push"
        changeStatus(tx, "PENDING")
        call.json(200, wrapped(mapOf("success" to true, "message" to "Payment request sent", "data" to mapOf(
            "transactionReference" to tx.systemTxRef, "status" to tx.status,
            "statusMessage" to "Waiting for the customer to approve with their PIN"
        ))))
    }

    private fun moniFlowCheckout(call: Call) {
        val tx = payableTransaction(call) ?: return
        if (call.body()?.get("beneficiary")?.asString.isNullOrBlank()) {
            call.error(400, "beneficiary is required", "VALIDATION_ERROR")
            return
        }
        tx.channel = "netapps_marketplace"
        changeStatus(tx, "PENDING")
        call.json(200, wrapped(mapOf("success" to true, "data" to mapOf(
            "checkoutUrl" to "$baseUrl/checkout/${tx.systemTxRef}",
            "reference" to "MF-${tx.systemTxRef}",
            "expiresAt" to System.currentTimeMillis() / 1000 + 15 * 60
        ))))
    }

    private fun page(body: String) = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width\">" +
        "</head><body style=\"font-family:sans-serif;text-align:center;padding:24px\">$body</body></html>"

    private fun page(call: Call, status: Int, body: String) = call.reply(status, page(body), "text/html")

    private fun checkoutPage(call: Call) {
        val tx = transactionsByRef[call.groups[0]] ?: return page(call, 404, "<h2>Unknown checkout</h2>")
        page(call, 200, "<h2>MoniFlow checkout</h2><p>Pay ${tx.merchant.businessName}</p>" +
            "<p><b>${tx.currency} ${"%,.2f".format(tx.amount)}</b></p>" +
            "<form method=\"post\" action=\"/checkout/${tx.systemTxRef}/pay\"><button type=\"submit\">Pay</button></form>")
    }

    /** The checkout's Pay button: settles the transaction and lands on the success page. */
    private fun checkoutPay(call: Call) {
        val tx = transactionsByRef[call.groups[0]] ?: return page(call, 404, "<h2>Unknown checkout</h2>")
        if (!changeStatus(tx, "SUCCESS")) return page(call, 409, "<h2>This checkout is already ${tx.status}</h2>")
        call.exchange.responseHeaders.set("Location", "/checkout/${tx.systemTxRef}/success")
        call.reply(303, "")
    }

    private fun checkoutSuccess(call: Call) = page(call, 200, "<h2>Payment successful</h2>" +
        "<script>window.postMessage({type:'solreza:payment:success',reference:'${call.groups[0]}'}, '*');</script>")

    // MARK: - Card

    /** The cards this transaction's customer saved, by customer id or, without one, email. */
    private fun savedCardsOf(tx: Transaction): MutableList<SavedCard> {
        val customer = tx.customer.str("customerID") ?: tx.customer.str("email") ?: ""
        return savedCards.getOrPut(customer) { CopyOnWriteArrayList() }
    }

    /**
     * Charges a typed card (cardData) or a saved one (cardToken and CVV). The test card's flow
     * decides: FRICTIONLESS completes, CHALLENGE asks for device collection and 3-D Secure, and
     * any other card is declined.
     */
    private fun processCard(call: Call) {
        val tx = payableTransaction(call, testModeToo = true) ?: return
        val body = call.body() ?: return
        val amount = body.obj("amountData")
        if (amount?.get("authorizedAmount")?.asLong != Math.round(tx.amount * 100) || amount.str("currency") != tx.currency) {
            return call.error(400, "amountData must match the transaction", "VALIDATION_ERROR")
        }
        if (body.obj("deviceInformation")?.str("deviceFingerprint").isNullOrBlank()) {
            return call.error(400, "deviceInformation is required", "VALIDATION_ERROR")
        }
        val cvv = body.str("cvv") ?: body.obj("cardData")?.str("cvv") ?: ""
        if (!cvv.matches(Regex("\\d{3,4}"))) return call.error(400, "Invalid CVV", "VALIDATION_ERROR")
        val card: SavedCard
        val token = body.str("cardToken")
        if (token != null) {
            card = savedCardsOf(tx).firstOrNull { it.cardToken == token }
                ?: return call.error(400, "Unknown card token", "VALIDATION_ERROR")
        } else {
            val data = body.obj("cardData")
            val number = data?.str("cardNumber")?.filter { it.isDigit() } ?: ""
            val month = MONTHS.indexOf(data?.str("expirationMonth")) + 1
            val year = data?.get("expirationYear")?.asInt ?: 0
            if (number.length !in 13..19 || month == 0 || year < 2000 || data?.str("cardHolderName").isNullOrBlank()) {
                return call.error(400, "Invalid card details", "VALIDATION_ERROR")
            }
            val test = testCards.firstOrNull { it.cardNumber == number }
            card = SavedCard("card_${nextNumber()}", "tok_${nextNumber()}",
                number.take(6) + "*".repeat(number.length - 10) + number.takeLast(4), data!!.str("cardHolderName")!!,
                test?.cardType ?: "CARD", month, year, test?.flowType ?: "DECLINED")
            if (body.get("saveCard")?.asBoolean == true && card.flowType != "DECLINED") savedCardsOf(tx) += card
        }

        tx.channel = "card"
        val reply = linkedMapOf<String, Any?>("transactionId" to card.id, "amount" to tx.amount, "currency" to tx.currency,
            "cardToken" to card.cardToken, "cardMaskedNumber" to card.maskedPan)
        when (card.flowType) {
            "FRICTIONLESS" -> {
                changeStatus(tx, "SUCCESS")
                reply += mapOf("status" to "SUCCESS", "stage" to "COMPLETED", "message" to "Payment approved")
            }
            "CHALLENGE" -> {
                val attempt = CardAttempt("auth_${nextNumber()}", "CR-${nextNumber()}", card.flowType)
                cardAttempts[tx.id] = attempt
                changeStatus(tx, "PENDING")
                reply += mapOf("transactionId" to attempt.id, "clientReference" to attempt.clientReference,
                    "status" to "PENDING", "stage" to "DEVICE_COLLECTION", "authenticationRequired" to true,
                    "message" to "Device data collection required",
                    "embedable" to mapOf("embedableType" to "DEVICE_COLLECTION", "html" to deviceCollectionPage(attempt)))
            }
            else -> {
                changeStatus(tx, "FAILED")
                reply += mapOf("status" to "FAILED", "stage" to "FAILED", "message" to "Card declined by the issuer")
            }
        }
        call.json(200, wrapped(reply))
    }

    /** The hidden device-collection page: its script reports the finished profile, as the card network's does. */
    private fun deviceCollectionPage(attempt: CardAttempt) = "<html><body><p>Checking your device</p><script>" +
        "setTimeout(function(){window.postMessage(JSON.stringify({MessageType:'profile.completed'," +
        "SessionId:'${attempt.id}',Status:true}),'*');},500);</script></body></html>"

    private fun authenticateCard(call: Call) {
        val tx = payableTransaction(call, testModeToo = true) ?: return
        val body = call.body() ?: return
        val attempt = cardAttempts[tx.id]
        val info = body.obj("consumerAuthenticationInformation")
        val returnUrl = info?.str("returnUrl") ?: ""
        if (attempt == null || body.str("clientReferenceInformationCode") != attempt.clientReference ||
            info?.str("referenceId") != attempt.id || returnUrl.isBlank()) {
            return call.error(400, "No device collection matches this reference", "VALIDATION_ERROR")
        }
        call.json(200, wrapped(mapOf(
            "transactionId" to attempt.id, "stage" to "CARD_AUTHENTICATION_3D", "authenticationRequired" to true,
            "message" to "Enter the one-time code sent to your phone",
            "embedable" to mapOf("embedableType" to "CHALLENGE", "html" to page(
                "<h3>Verify your payment</h3><p>${escape(tx.merchant.businessName)}: ${tx.currency} ${"%,.2f".format(tx.amount)}</p>" +
                    "<p>Enter the one-time code sent to your phone. In the sandbox it is $CHALLENGE_CODE.</p>" +
                    "<form method=\"post\" action=\"${escape(returnUrl)}\"><input name=\"otp\" inputmode=\"numeric\">" +
                    "<input type=\"hidden\" name=\"reference\" value=\"${attempt.id}\"><button type=\"submit\">Verify</button></form>"
            ))
        )))
    }

    /** The challenge form's returnUrl: the right code settles the payment, a wrong one fails it. */
    private fun challengeComplete(call: Call) {
        val tx = transactions[call.groups[0]]
        val attempt = tx?.let { cardAttempts[it.id] }
        val form = form(call.text())
        if (tx == null || attempt == null || form["reference"] != attempt.id) {
            return call.reply(404, page("<h2>No verification is waiting</h2>"), "text/html")
        }
        cardAttempts.remove(tx.id)
        val passed = form["otp"] == CHALLENGE_CODE
        changeStatus(tx, if (passed) "SUCCESS" else "FAILED")
        call.reply(200, page(if (passed) "<h2>Authentication successful</h2>" else "<h2>Authentication failed</h2>"), "text/html")
    }

    // MARK: - Bank transfer

    /** Issues a ten-digit one-time account at the chosen provider's bank for the referenced transaction. */
    private fun bankTransfer(call: Call) {
        merchant(call) ?: return
        val body = call.body() ?: return
        val tx = payableTransaction(call, testModeToo = true, key = body.str("reference") ?: "", byRef = true) ?: return
        val provider = bankProviders.firstOrNull { it["providerId"] == body.str("providerKey") }
            ?: return call.error(400, "Unknown bank transfer provider", "VALIDATION_ERROR")
        if (body.str("accountName").isNullOrBlank() || body.str("accountType").isNullOrBlank()) {
            return call.error(400, "accountName and accountType are required", "VALIDATION_ERROR")
        }
        val number = (1..10).map { (if (it == 1) 1..9 else 0..9).random() }.joinToString("")
        tx.channel = "bank_transfer"
        tx.accountNumber = number
        changeStatus(tx, "PENDING")
        timer.schedule(Runnable { if (tx.accountNumber == number) changeStatus(tx, "EXPIRED") }, accountLifetimeSeconds, TimeUnit.SECONDS)
        val expiresAt = java.time.Instant.now().plusSeconds(accountLifetimeSeconds).toString()
        call.json(200, linkedMapOf(
            "accountId" to "acct_${nextNumber()}", "accountName" to body.str("accountName"),
            "accountType" to body.str("accountType"), "accountNumber" to number, "bankName" to provider["bankName"],
            "reference" to tx.systemTxRef, "expiresAt" to expiresAt, "status" to "PENDING"
        ))
    }

    // MARK: - Tap to Pay

    /**
     * Opens a POS session for the referenced transaction: the merchant's terminal, a fresh retrieval
     * reference number, and how often and how many times the SDK should ask for the result.
     */
    private fun posSession(call: Call) {
        val tx = payableTransaction(call, testModeToo = true, byRef = true) ?: return
        tx.channel = "tap_to_pay"
        changeStatus(tx, "PENDING")
        call.json(200, wrapped(mapOf(
            "success" to true, "message" to "POS session opened", "rrn" to "%012d".format(nextNumber()),
            "data" to mapOf(
                "terminalId" to tx.merchant.terminalId, "mid" to tx.merchant.mid, "partnerId" to "SOLREZA",
                "institutionalCode" to "627629", "partnerName" to "Solreza", "serialNumber" to "SRZ-${tx.merchant.terminalId}",
                "appName" to "Solreza POS"
            ),
            "queryLimit" to POS_QUERY_LIMIT, "intervalLimit" to POS_INTERVAL_MS
        )))
    }

    companion object {
        const val POS_QUERY_LIMIT = 60
        const val POS_INTERVAL_MS = 3000
        const val CHALLENGE_CODE = "123456"
        val MONTHS = listOf("JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST",
            "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER")
        val GSON = Gson()
        val FINAL_STATUSES = setOf("SUCCESS", "FAILED", "CANCELLED", "EXPIRED")

        /** The channels every transaction offers: the gateway's code and name for each. */
        val CHANNELS = listOf(
            "card" to "Card",
            "bank_transfer" to "Bank Transfer",
            "ussd_code" to "USSD",
            "ussd_push" to "PayAttitude",
            "netapps_marketplace" to "MoniFlow",
            "tap_to_pay" to "Tap to Pay"
        )

        /** The SDK's own channel codes, as the gateway names them. */
        val CHANNEL_ALIASES = mapOf(
            "transfer" to "bank_transfer", "ussd" to "ussd_code", "payattitude" to "ussd_push",
            "moni_flow" to "netapps_marketplace"
        )

        fun escape(text: String) = text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")

        fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

        fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

        fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }
}
