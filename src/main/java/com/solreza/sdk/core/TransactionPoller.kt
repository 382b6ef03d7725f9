/*
 * Follows one payment transaction until it reaches a final status, using a server-sent-event
 * stream as the main source and periodic getTransaction calls as a backup or fallback. startSSE or
 * startPolling sets up a session (ids, counters, max-duration watchdog). connectSSE reads the
 * stream on OkHttp's background thread, processSSEBuffer and parseSSEEvent turn complete event
 * blocks into responses, and handleTransactionResponse passes them to the listener through the
 * main-thread handler. Lost streams go through handleSSELost's backoff, a 15-second silence timer
 * forces reconnects, and both can hand over to interval polling. stopPolling tears everything
 * down, and isPolling is re-checked in every callback so late results are dropped.
 */
package com.solreza.sdk.core

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.api.APIConfig
import com.solreza.sdk.api.ErrorMessages
import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.models.TransactionDetailsResponse
import com.solreza.sdk.models.TransactionStatus
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * TransactionPoller - SSE-first with polling fallback
 *
 * - Connect to SSE when payment is imminent (startSSE), before the API call
 * - Start interval polling when the SDK asks for it (startPolling), with the reconnect counter reset
 * - If SSE is already connected when startPolling is called, interval polling runs alongside it as a backup
 * - SSE events carrying a `status` field are converted to TransactionDetailsResponse
 * - Up to 5 SSE reconnects with exponential backoff, then interval polling takes over
 * - If SSE delivers no data within 15 seconds (ping timeout), it's force-reconnected;
 *   after 2 consecutive ping timeouts SSE is abandoned for good in favour of polling
 */
internal class TransactionPoller(
    private val api: PaymentAPIClient = PaymentAPIClient.shared,
    private val pollIntervalMs: Long = APIConfig.Polling.INTERVAL_MS,
    private val maxAttempts: Int = APIConfig.Polling.MAX_ATTEMPTS,
    private val maxDurationMs: Long = APIConfig.Polling.MAX_DURATION_MS
) {
    /**
     * Every listener call is made from a runnable on mainHandler. onComplete and onError are
     * always preceded by stopPolling, so the poller is already stopped when they run.
     */
    interface Listener {
        fun onStatusUpdate(poller: TransactionPoller, status: TransactionStatus, response: TransactionDetailsResponse)
        fun onComplete(poller: TransactionPoller, response: TransactionDetailsResponse)
        fun onError(poller: TransactionPoller, error: PaymentAPIError)
    }

    var listener: Listener? = null
    /**
     * All timers (watchdog, poll, ping, reconnect) are posted here and their runnables are stored,
     * which is what lets removeCallbacks cancel them later.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Shares the API client's Gson so stream payloads are deserialized the same way as polled
     * responses.
     */
    private val gson: Gson = api.gson

    // Session data
    private var transactionId: String? = null
    private var systemTxRef: String? = null
    /**
     * Counts successful poll responses only; with the defaults, 120 polls × 5000 ms equals the
     * 600,000 ms maximum duration.
     */
    private var pollCount = 0
    /**
     * Reset by any successful poll, so only an unbroken run of failures can end the session.
     */
    private var consecutiveNetworkErrors = 0
    /** SSE reconnect attempt counter (1–5, then falls back to polling). */
    private var reconnectCount = 0

    /**
     * True for the whole session, including the stream-only phase before startPolling; every timer
     * and network callback returns early when it is false.
     */
    var isPolling: Boolean = false
        private set

    /**
     * Tracks whether the poll timer chain is running, which keeps startIntervalPolling from
     * starting a second chain.
     */
    private var isPollingActive = false

    /**
     * Updated by every accepted response from either source and not cleared by stopPolling.
     */
    var lastStatus: TransactionStatus? = null
        private set

    // Polling runnable
    private var pollRunnable: Runnable? = null

    // Max-duration runnable
    private var maxDurationRunnable: Runnable? = null

    // SSE ping timeout runnable
    private var pingTimeoutRunnable: Runnable? = null

    // SSE connection state
    private var sseCall: Call? = null
    // Shared OkHttp client for SSE — built once, reused across all connects.
    // Connect and read timeouts are maxDurationMs, well above the 15s ping timeout.
    private val sseClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(maxDurationMs, TimeUnit.MILLISECONDS)
        .readTimeout(maxDurationMs, TimeUnit.MILLISECONDS)
        .writeTimeout(APIConfig.TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()
    /**
     * Held so a pending backoff reconnect can be cancelled by connectSSE or stopPolling.
     */
    private var reconnectRunnable: Runnable? = null
    /**
     * Bumped on each connectSSE. Each call's callbacks capture their own value and ignore
     * themselves once a newer connection exists, so a cancelled older call cannot trigger a
     * reconnect.
     */
    private var sseGen = 0

    /**
     * Set true only after an HTTP 200 on the stream; startPolling uses it to choose between backup
     * polling and a reconnect.
     */
    private var isSSEConnected = false
    private var sseBuffer = StringBuilder()
    /**
     * Checked by the stream callbacks so a close made on purpose is not treated as a lost
     * connection; stopPolling leaves it true.
     */
    private var sseIntentionallyClosed = false
    /**
     * Reset to 0 by every received line; reaching 2 abandons the stream.
     */
    private var consecutivePingTimeouts = 0
    /**
     * Once set, connectSSE goes straight to interval polling; only startSSE clears it.
     */
    private var sseAbandonedForGood = false

    // Whether the caller explicitly asked for interval polling.
    // Set by startPolling(), cleared by startSSE().
    private var pollingRequested = false

    // MARK: - Public API

    /**
     * Connect to SSE BEFORE creating the transaction, so the stream is already
     * listening when the payment API call is made. Interval polling is not
     * started here; that happens in startPolling().
     */
    fun startSSE(systemTxRef: String, transactionId: String) {
        // Clears any previous session's timers, stream and ids before the new ones are set, so
        // nothing from an earlier transaction keeps firing.
        stopPolling()

        this.systemTxRef = systemTxRef
        this.transactionId = transactionId
        pollCount = 0
        consecutiveNetworkErrors = 0
        reconnectCount = 0
        // Must be set before connectSSE, because its callbacks and handleSSELost do nothing while
        // it is false.
        isPolling = true
        // While false, a successful stream connect stops any interval polling that a fallback had
        // started.
        pollingRequested = false
        sseBuffer.clear()
        sseIntentionallyClosed = false
        consecutivePingTimeouts = 0
        sseAbandonedForGood = false

        // Set maximum duration — this watchdog is kept alive across later
        // startPolling() calls. Cleared only by stopPolling().
        val maxRunnable = Runnable {
            if (!isPolling) return@Runnable
            stopPolling()
            listener?.onError(this, PaymentAPIError.timeoutError(ErrorMessages.POLLING_TIMEOUT))
        }
        maxDurationRunnable = maxRunnable
        mainHandler.postDelayed(maxRunnable, maxDurationMs)

        // Only connect SSE early. Do NOT start the interval poller yet — that
        // happens when the SDK calls startPolling().
        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] Connecting SSE early with systemTxRef: $systemTxRef")
        }
        // With no public key, connectSSE starts interval polling immediately, even before
        // startPolling is called.
        connectSSE(systemTxRef)
    }

    /**
     * Start polling. Behaviour depends on whether SSE is already connected:
     *
     * - SSE already connected: keep SSE as primary, start interval
     *   polling as a backup. Both run together.
     * - SSE not connected: reset the reconnect counter, set up the session
     *   if it isn't active yet, then (re)connect SSE and start interval polling.
     */
    fun startPolling(systemTxRef: String, transactionId: String) {
        // Set first so that a stream that connects now, or is already connected, leaves the backup
        // poller running.
        pollingRequested = true

        // In this branch the arguments are not used; the session keeps the ids given to startSSE.
        if (isSSEConnected) {
            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] SSE already connected — starting backup polling alongside SSE")
            }
            // Returns early if a fallback has already started the poll chain.
            startIntervalPolling()
            return
        }

        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] SSE not connected — attempting SSE + backup polling")
        }

        // Reset reconnect counter so SSE comes back at full strength if it was burning out
        reconnectCount = 0

        // Runs only when startSSE never started a session; otherwise the existing ids and watchdog
        // are kept.
        if (!isPolling) {
            // First start without startSSE — set up the session and the max-duration watchdog
            // so the transaction doesn't hang indefinitely.
            this.systemTxRef = systemTxRef
            this.transactionId = transactionId
            pollCount = 0
            consecutiveNetworkErrors = 0
            isPolling = true
            sseBuffer.clear()
            sseIntentionallyClosed = false

            val maxRunnable = Runnable {
                if (!isPolling) return@Runnable
                stopPolling()
                listener?.onError(this, PaymentAPIError.timeoutError(ErrorMessages.POLLING_TIMEOUT))
            }
            maxDurationRunnable = maxRunnable
            mainHandler.postDelayed(maxRunnable, maxDurationMs)
        }

        // connectSSE cancels any in-flight stream before opening a new one.
        connectSSE(systemTxRef)
        startIntervalPolling()
    }

    /**
     * Can be called repeatedly. The ids are cleared, so a later poll() returns at once, and
     * getTransaction calls already in flight are dropped by their isPolling check.
     */
    fun stopPolling() {
        isPolling = false
        // Set before cancel so the cancelled call's onFailure returns without scheduling a
        // reconnect.
        sseIntentionallyClosed = true
        sseCall?.cancel()
        sseCall = null
        isSSEConnected = false
        sseBuffer.clear()
        pingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pingTimeoutRunnable = null
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        pollRunnable?.let { mainHandler.removeCallbacks(it) }
        pollRunnable = null
        isPollingActive = false
        maxDurationRunnable?.let { mainHandler.removeCallbacks(it) }
        maxDurationRunnable = null
        transactionId = null
        systemTxRef = null
    }

    // MARK: - Private: SSE handling

    private fun handleTransactionResponse(response: TransactionDetailsResponse) {
        // Checked once on the delivering thread and again on main, because stopPolling can run in
        // between. For example, when the stream and a poll both deliver a terminal status, the
        // second posted block sees isPolling false and does not call onComplete twice.
        if (!isPolling) return
        val status = response.status
        lastStatus = status
        mainHandler.post {
            if (!isPolling) return@post  // re-check on main thread
            listener?.onStatusUpdate(this, status, response)

            // Ends the session on success or any terminal status; stopPolling runs before
            // onComplete, so later responses are dropped.
            if (status.isSuccess() || status.isTerminal()) {
                stopPolling()
                listener?.onComplete(this, response)
            }
        }
    }

    private fun connectSSE(systemTxRef: String) {
        // Once the stream is abandoned, every reconnect path ends in interval polling.
        if (sseAbandonedForGood) {
            startIntervalPolling()
            return
        }
        sseGen++
        val gen = sseGen

        // Fully disarm any prior watchdog + scheduled reconnect before connecting again.
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        // Same teardown as stopPolling for the old connection, but the session ids, counters and
        // poll timer are kept.
        sseIntentionallyClosed = true
        sseCall?.cancel()
        sseCall = null
        isSSEConnected = false
        sseBuffer.clear()
        pingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        pingTimeoutRunnable = null
        sseIntentionallyClosed = false

        // Without a public key no subscribe URL can be built.
        val clientKey = api.publicKey
        if (clientKey.isEmpty()) {
            if (PaymentSDK.debugMode) println("[SolreZaSDK] No public key — skipping SSE, using polling")
            startIntervalPolling()
            return
        }

        val sseURL = APIConfig.sseSubscribeURL(systemTxRef, clientKey)
        if (PaymentSDK.debugMode) println("[SolreZaSDK] SSE connecting: $sseURL")

        val request = Request.Builder()
            .url(sseURL)
            .header("Accept", "text/event-stream")
            .header("X-Idempotency-Key", UUID.randomUUID().toString())
            .build()

        // The client's timeouts equal maxDurationMs, so OkHttp does not abort a quiet stream
        // before the 15-second ping timer does.
        val call = sseClient.newCall(request)
        sseCall = call

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Only a failure from the current connection of a live session, not closed on
                // purpose, counts toward reconnects.
                if (gen != sseGen) return  // stale from an old connection
                if (!isPolling) return
                if (sseIntentionallyClosed) return
                if (PaymentSDK.debugMode) println("[SolreZaSDK] SSE connection failed: ${e.message}")
                isSSEConnected = false
                handleSSELost()
            }

            override fun onResponse(call: Call, response: Response) {
                // Stale or stopped responses are closed to release the connection.
                if (gen != sseGen) { response.close(); return }
                if (!isPolling) { response.close(); return }

                // Any status other than 200 is handled like a lost connection and goes through the
                // backoff.
                if (response.code != 200) {
                    response.close()
                    if (PaymentSDK.debugMode) println("[SolreZaSDK] SSE bad status: ${response.code}")
                    isSSEConnected = false
                    handleSSELost()
                    return
                }

                if (PaymentSDK.debugMode) println("[SolreZaSDK] SSE connected (HTTP 200)")
                isSSEConnected = true
                // Reset only on a 200, so reconnectCount measures consecutive failed connections.
                reconnectCount = 0

                // Only stop the interval poller here if polling wasn't explicitly
                // requested; otherwise it keeps running as a backup.
                if (!pollingRequested) {
                    // Posted because the poll timer state is changed only on the main thread.
                    mainHandler.post { stopIntervalPollingOnly() }
                }

                // Arms the silence timer right after connecting, before any line arrives.
                mainHandler.post { resetPingTimeout() }

                // Read SSE body line by line
                try {
                    val bodyStream = response.body?.source()
                    if (bodyStream == null) { response.close(); return }

                    // Blocks OkHttp's callback thread waiting for lines. After stopPolling,
                    // reading ends at the next line or when the cancel makes the read throw.
                    while (!bodyStream.exhausted() && isPolling) {
                        val line = bodyStream.readUtf8Line() ?: break

                        // Any data counts as a ping — reset timer and counter
                        consecutivePingTimeouts = 0
                        mainHandler.post { resetPingTimeout() }

                        // readUtf8Line drops the line ending, so it is added back. A blank line
                        // then produces the "\n\n" marker: "data: {...}" followed by "" becomes
                        // "data: {...}\n\n".
                        sseBuffer.append(line).append("\n")
                        processSSEBuffer()
                    }
                    response.close()
                } catch (_: Exception) {
                    response.close()
                } catch (e: Throwable) {
                    response.close()
                    throw e
                }

                // Stream ended — stale if a newer gen took over
                if (gen != sseGen) return
                if (!isPolling) return
                if (sseIntentionallyClosed) return

                if (PaymentSDK.debugMode) println("[SolreZaSDK] SSE disconnected")
                isSSEConnected = false
                pingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                pingTimeoutRunnable = null
                handleSSELost()
            }
        })
    }

    /**
     * Cuts off each block ending at the first "\n\n", removes it and the separator, parses it, and
     * repeats while more remain. A buffer of "data: a\n\ndata: b\n" parses "data: a" and keeps
     * "data: b\n" for later lines.
     */
    private fun processSSEBuffer() {
        val buf = sseBuffer.toString()
        val doubleNewline = "\n\n"
        val idx = buf.indexOf(doubleNewline)
        if (idx < 0) return

        val eventBlock = buf.substring(0, idx)
        sseBuffer.delete(0, idx + doubleNewline.length)

        parseSSEEvent(eventBlock)

        // Process any more complete events in the buffer
        if (sseBuffer.contains(doubleNewline)) {
            processSSEBuffer()
        }
    }

    private fun parseSSEEvent(block: String) {
        // Only data: lines are used, with the prefix removed and trimmed, so "data: {...}" and
        // "data:{...}" read the same. Other field lines are ignored, and several data lines are
        // joined with newlines.
        val lines = block.split("\n")
        val dataLines = lines
            .filter { it.startsWith("data:") }
            .map { it.removePrefix("data:").trim() }
        if (dataLines.isEmpty()) return

        val dataString = dataLines.joinToString("\n")
        // A keepalive payload is skipped here, but it already reset the ping timer when its line
        // was read.
        if (dataString.trim().lowercase() == "keepalive") return

        try {
            val jsonElement = JsonParser.parseString(dataString)
            // Non-object JSON and objects without a status field are dropped without notice; parse
            // errors are only logged in debug mode.
            if (!jsonElement.isJsonObject) return
            val jsonObj = jsonElement.asJsonObject
            if (!jsonObj.has("status")) return
            val response = gson.fromJson(jsonObj, TransactionDetailsResponse::class.java)
            handleTransactionResponse(response)
        } catch (e: Exception) {
            if (PaymentSDK.debugMode) println("[SolreZaSDK] SSE parse error: ${e.message}")
        }
    }

    /**
     * Runs on the main thread. It removes the previous timer and arms a new 15,000 ms one, so it
     * fires only after 15 seconds with no line at all.
     */
    private fun resetPingTimeout() {
        pingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            if (!isPolling) return@Runnable
            // The first timeout gives a count of 1 and goes through handleSSELost. If the
            // reconnected stream stays silent for another 15 seconds, the count reaches 2 and the
            // stream is abandoned; any line in between resets it to 0.
            consecutivePingTimeouts++
            if (PaymentSDK.debugMode) println("[SolreZaSDK] SSE ping timeout — ${APIConfig.SSE.PING_TIMEOUT_MS}ms with no data (consecutive: $consecutivePingTimeouts)")

            // Intentionally close the dead stream before reconnecting; the new generation makes the
            // cancelled call's own failure stale, so it cannot schedule a second reconnect.
            sseGen++
            sseIntentionallyClosed = true
            isSSEConnected = false
            sseCall?.cancel()
            sseCall = null
            pingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            pingTimeoutRunnable = null
            sseIntentionallyClosed = false

            if (consecutivePingTimeouts >= 2) {
                // SSE is persistently dead, stop reconnecting — use polling for the last leg
                if (PaymentSDK.debugMode) println("[SolreZaSDK] SSE still dead after reconnect — abandoning SSE, switching to polling")
                // Also makes any already-scheduled reconnect start polling instead of connecting.
                sseAbandonedForGood = true
                startIntervalPolling()
            } else {
                handleSSELost()
            }
        }
        pingTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, APIConfig.SSE.PING_TIMEOUT_MS)
    }

    /**
     * Waits 2000 × 2^(n−1) ms before reconnect n: 2000, 4000, 8000, 16000 and 32000 ms for n = 1
     * to 5. The sixth consecutive loss switches to interval polling.
     */
    private fun handleSSELost() {
        if (!isPolling) return
        // A null reference means the session was stopped, so nothing is scheduled.
        val ref = systemTxRef ?: return
        reconnectCount++
        if (reconnectCount <= APIConfig.SSE.MAX_RECONNECT_ATTEMPTS) {
            val delay = (APIConfig.SSE.RECONNECT_BASE_DELAY_MS * Math.pow(2.0, (reconnectCount - 1).toDouble())).toLong()
            if (PaymentSDK.debugMode) {
                println("[SolreZaSDK] SSE reconnect $reconnectCount/${APIConfig.SSE.MAX_RECONNECT_ATTEMPTS} in ${delay}ms")
            }
            val runnable = Runnable {
                if (!isPolling) return@Runnable
                connectSSE(ref)
            }
            reconnectRunnable = runnable
            mainHandler.postDelayed(runnable, delay)
        } else {
            if (PaymentSDK.debugMode) println("[SolreZaSDK] SSE reconnects exhausted → interval polling fallback")
            startIntervalPolling()
        }
    }

    // MARK: - Private: Interval polling

    /**
     * Start interval polling alongside SSE.
     * Polls once immediately to check for any already-completed transaction,
     * then repeats every pollIntervalMs.
     * Both run together — whichever completes first wins.
     */
    private fun startIntervalPolling() {
        // Needs a live session and no running chain; a second call is a no-op.
        if (!isPolling || isPollingActive) return

        if (PaymentSDK.debugMode) {
            println("[SolreZaSDK] Starting interval polling (every ${pollIntervalMs}ms)")
        }

        isPollingActive = true
        // The immediate poll catches a status that settled before the stream connected.
        poll()
        schedulePollTimer()
    }

    /**
     * Re-arms itself after each poll and does not wait for the previous request to answer. The
     * check stops the chain once stopIntervalPollingOnly or stopPolling has run.
     */
    private fun schedulePollTimer() {
        val runnable = Runnable {
            if (!isPolling || !isPollingActive) return@Runnable
            poll()
            schedulePollTimer()
        }
        pollRunnable = runnable
        mainHandler.postDelayed(runnable, pollIntervalMs)
    }

    /**
     * Stops only the poll timer; the stream and session stay as they are, and a request already in
     * flight still delivers.
     */
    private fun stopIntervalPollingOnly() {
        pollRunnable?.let { mainHandler.removeCallbacks(it) }
        pollRunnable = null
        isPollingActive = false
    }

    private fun poll() {
        // Null after stopPolling, so a poll triggered late does nothing.
        val txId = transactionId ?: return
        if (!isPolling) return

        api.getTransaction(txId) { result ->
            if (!isPolling) return@getTransaction

            result.fold(
                onSuccess = { response ->
                    consecutiveNetworkErrors = 0
                    pollCount++
                    handleTransactionResponse(response)

                    if (pollCount >= maxAttempts && isPolling) {
                        stopPolling()
                        mainHandler.post {
                            listener?.onError(this, PaymentAPIError.timeoutError("Maximum polling attempts reached"))
                        }
                    }
                },
                onFailure = { error ->
                    consecutiveNetworkErrors++
                    if (PaymentSDK.debugMode) {
                        println("[SolreZaSDK] Polling error: ${error.message}")
                    }
                    if (consecutiveNetworkErrors > 3 &&
                        error is PaymentAPIError &&
                        error.isNetworkError
                    ) {
                        stopPolling()
                        mainHandler.post { listener?.onError(this, error) }
                    }
                }
            )
        }
    }
}
