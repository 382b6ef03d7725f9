/*
 * Robolectric tests of the payment sheet, from presentation to outcome. A host Activity calls
 * PaymentSDK.present, the intent it starts is launched as PaymentActivity, and the sheet talks
 * over HTTP to the Harness gateway stub. Tests run the main looper with idleUntil until
 * RecordingListener or on-screen text reaches the expected state. Harness.sandbox sets a
 * transaction's final status, as the bank would.
 */
package com.solreza.sdk

import android.app.Activity
import com.solreza.sdk.Harness.click
import com.solreza.sdk.Harness.idleUntil
import com.solreza.sdk.Harness.texts
import com.solreza.sdk.api.ErrorMessages
import com.solreza.sdk.api.PaymentAPIClient
import com.solreza.sdk.models.Currency
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.models.TransactionByRefResponse
import com.solreza.sdk.models.TransactionStatus
import com.solreza.sdk.ui.PaymentActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentSheetTest {

    /**
     * A new listener for each test, since JUnit builds a new instance per test.
     */
    private val listener = RecordingListener()

    @Test
    fun blankNameFailsAtOnceWithoutOpeningTheSheet() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A name of only spaces is rejected. The config amount of 250_000 is reported as 2500.0, a
        // hundredth of it.
        PaymentSDK.present(host, Harness.config(fullName = "  "), listener)
        assertEquals("INVALID_CONFIG", listener.failed?.errorCode)
        assertEquals(2500.0, listener.failed!!.amount, 0.0)
        // No activity was started, so the config is rejected before any intent is sent.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun presentInitiatesTheTransactionAndShowsTheSheet() {
        // USSD is sent as the API code "ussd_code", and the full name is split at the space into
        // firstName and lastName.
        val config = Harness.config(channel = PaymentChannel.USSD).apply { productName = "Paperbacks" }
        val sheet = Harness.present(config, listener)

        val tx = Harness.lastTransaction()
        assertEquals("ORDER-42", tx.merchantRef)
        assertEquals(2500.0, tx.amount, 0.0)
        assertEquals("NGN", tx.currency)
        assertEquals("Order 42", tx.narration)
        assertEquals("ussd_code", tx.channel)
        assertEquals("Ada", tx.customer["firstName"].asString)
        assertEquals("Obi", tx.customer["lastName"].asString)

        val shown = texts(sheet.window.decorView)
        // The 250_000 amount is shown as "₦2,500.00"; with the default test key the sheet shows
        // the test-mode banner beside the channel tabs.
        val expected = listOf("Ada's Bookshop", "Paperbacks", "₦2,500.00", "⚠ Test Mode", "Card", "USSD", "Bank", "Push", "MoniFlow")
        assertTrue(shown.toString(), shown.containsAll(expected))
        assertTrue("the default channel's content shows", "USSD Not Available in Test Mode" in shown)
    }

    @Test
    fun aRecreatedSheetStartsAfresh() {
        // Reading the lazy property starts the gateway and sets the base URL before present. This
        // test builds the activity itself so it can keep the controller for recreate.
        Harness.gateway
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PaymentSDK.present(host, Harness.config(channel = PaymentChannel.USSD), listener)
        val controller = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        idleUntil("the sheet is ready") { listener.ready }
        // recreate destroys the activity and builds a new instance, as a configuration change
        // does; the channel content must appear again on that instance.
        controller.recreate()
        idleUntil("the channel shows again") { "USSD Not Available in Test Mode" in texts(controller.get().window.decorView) }
    }

    @Test
    fun anUnknownKeyShowsTheGatewaysMessageAndCloseCancels() {
        // waitForReady is off because an unknown key never makes the sheet ready; the gateway's
        // own message is expected on screen.
        val sheet = Harness.present(Harness.config(key = "pk_test_unknown"), listener, waitForReady = false)
        idleUntil("the error shows") { "Invalid public key" in texts(sheet.window.decorView) }
        assertFalse(listener.ready)
        assertTrue("Retry" in texts(sheet.window.decorView))
        click(sheet, "Close")
        assertTrue(listener.cancelled)
        assertTrue(sheet.isFinishing)
    }

    @Test
    fun retryInitiatesAgainAfterAFailure() {
        // Waiting for Retry inside the block makes the first initiation fail while nothing
        // listens. The base URL is restored on leaving the block, so the Retry click reaches the
        // gateway.
        val sheet = Harness.withGatewayDown {
            Harness.present(Harness.config(), listener, waitForReady = false).also { sheet ->
                idleUntil("the error shows") { "Retry" in texts(sheet.window.decorView) }
            }
        }
        click(sheet, "Retry")
        idleUntil("the sheet is ready") { listener.ready }
        assertTrue("Ada's Bookshop" in texts(sheet.window.decorView))
    }

    @Test
    fun aTransactionSettledByTheBankEndsInOnSuccess() {
        val sheet = Harness.present(Harness.config(key = LIVE_KEY), listener)
        val tx = Harness.lastTransaction()
        // Polling is started directly here, not through the UI.
        sheet.startPolling(false)
        // The sandbox call returns the HTTP status of the update.
        assertEquals(200, Harness.sandbox(tx.systemTxRef, "SUCCESS"))
        idleUntil("onSuccess") { listener.success != null }

        val payload = listener.success!!
        assertEquals(2500.0, payload.amount, 0.0)
        assertEquals(Currency.NGN, payload.currency)
        // CARD is the default channel from Harness.config.
        assertEquals(PaymentChannel.CARD, payload.channel)
        assertEquals(tx.systemTxRef, payload.transactionRef)
        assertEquals("ORDER-42", payload.merchantRef)
        assertTrue("Payment Successful" in texts(sheet.window.decorView))

        // The host can look the payment up itself by its reference.
        val latch = CountDownLatch(1)
        var found: TransactionByRefResponse? = null
        // This runs on the shared client the sheet initialized, and its callback is asynchronous,
        // hence the latch.
        PaymentAPIClient.shared.getTransactionByRef(payload.transactionRef) { found = it.getOrThrow(); latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
        assertEquals(TransactionStatus.SUCCESS, found!!.status)
        assertEquals("ORDER-42", found!!.merchantRef)

        click(sheet, "Close")
        assertTrue(sheet.isFinishing)
        // Closing after a result finishes the sheet without onCancel.
        assertFalse("closing the result is no cancel", listener.cancelled)
    }

    @Test
    fun aFailedTransactionEndsInOnFailed() {
        val sheet = Harness.present(Harness.config(), listener)
        sheet.startPolling(false)
        Harness.sandbox(Harness.lastTransaction().systemTxRef, "FAILED")
        idleUntil("onFailed") { listener.failed != null }
        // A FAILED status ends in onFailed with the shared TRANSACTION_FAILED text, and onSuccess
        // never fires.
        assertEquals(ErrorMessages.TRANSACTION_FAILED, listener.failed!!.message)
        assertNull(listener.success)
        assertTrue("Payment Failed" in texts(sheet.window.decorView))
    }

    @Test
    fun backCancelsThePayment() {
        val sheet = Harness.present(Harness.config(), listener)
        // The dispatcher handles this as the system Back key.
        sheet.onBackPressedDispatcher.onBackPressed()
        assertTrue(listener.cancelled)
        assertTrue(sheet.isFinishing)
    }
}
