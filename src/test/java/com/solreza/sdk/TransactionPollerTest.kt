/*
 * Robolectric tests of TransactionPoller, which follows a payment over a server event stream and
 * falls back to polling. A sheet is presented only to create a transaction on the gateway stub,
 * and the poller is then driven directly. Its timers run on the main looper, so tests advance
 * virtual time with idleFor while short real sleeps let HTTP threads progress.
 */
package com.solreza.sdk

import android.os.Looper
import com.solreza.sdk.Harness.idleUntil
import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.core.TransactionPoller
import com.solreza.sdk.models.TransactionDetailsResponse
import com.solreza.sdk.models.TransactionStatus
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TransactionPollerTest {

    @Test
    fun fallsBackToPollingWhenTheStreamIsRefused() {
        val sheet = Harness.present(Harness.config(), RecordingListener())
        val tx = Harness.lastTransaction()
        // Settled first, so the fallback finds SUCCESS on its first answer.
        Harness.sandbox(tx.systemTxRef, "SUCCESS")

        var completed: TransactionDetailsResponse? = null
        val poller = TransactionPoller()
        poller.listener = object : TransactionPoller.Listener {
            override fun onStatusUpdate(poller: TransactionPoller, status: TransactionStatus, response: TransactionDetailsResponse) {}
            override fun onComplete(poller: TransactionPoller, response: TransactionDetailsResponse) { completed = response }
            // Any error fails the test.
            override fun onError(poller: TransactionPoller, error: PaymentAPIError) = throw AssertionError(error.message)
        }
        // The stand-in answers 404 for a stream on a reference it does not hold.
        poller.startSSE("SRZ-no-such-ref", tx.id)
        val looper = shadowOf(Looper.getMainLooper())
        // Up to 400 rounds of 500 ms virtual time, 200 s in all; once completed is set, the
        // remaining rounds do nothing. The stream uses an unknown reference, so completion can
        // only come from polling on tx.id.
        repeat(400) {
            if (completed != null) return@repeat
            looper.idleFor(Duration.ofMillis(500))
            Thread.sleep(15)
        }
        assertEquals(TransactionStatus.SUCCESS, completed?.status)
        // Completion stops polling.
        assertTrue(!poller.isPolling)
        sheet.finish()
    }

    @Test
    fun aStreamClosedForSilenceIsReopenedForItsOwnPaymentOnly() {
        val sheet = Harness.present(Harness.config(), RecordingListener())
        val first = Harness.lastTransaction()
        // With keepalives every 120 seconds the stream stays silent past the 15-second limit; the
        // finally sets the stub back to 5.
        Harness.gateway.keepaliveSeconds = 120
        val poller = TransactionPoller()
        try {
            poller.startSSE(first.systemTxRef, first.id)
            // A status means the stream connected and delivered a line.
            idleUntil("the stream delivers the status") { poller.lastStatus != null }
            val looper = shadowOf(Looper.getMainLooper())
            // 15 seconds without a line: the stream is closed, to be reopened 2 seconds later.
            looper.idleFor(Duration.ofSeconds(15))
            // A real sleep so the stream's thread sees the close.
            Thread.sleep(300)
            // Before that, the sheet moves on to another payment.
            poller.startSSE("SRZ-no-such-ref", "txn_0")
            // 12 rounds of 500 ms give 6 s of virtual time, past the 2-second reopen delay, so a
            // reopen for the first payment would have fired by now.
            repeat(12) { looper.idleFor(Duration.ofMillis(500)); Thread.sleep(30) }
            // Only the first stream was opened, so switching payments dropped the pending reopen.
            assertEquals("streams opened for the first payment", 1, first.streams.size)
        } finally {
            // In finally, so a failed assertion still leaves no stream or timer running.
            poller.stopPolling()
            Harness.gateway.keepaliveSeconds = 5
        }
        sheet.finish()
    }
}
