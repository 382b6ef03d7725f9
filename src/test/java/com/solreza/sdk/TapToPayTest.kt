/*
 * Robolectric tests of the tap-to-pay tab. A TestReader registered in TapToPayRegistry plays the
 * host app's card reader: it records the config it was started with, any cancel and forwarded
 * activity results, and answers each read through its lambda. openTapToPay registers it, presents
 * the sheet with tap-to-pay as the default channel and waits for the pay button. tearDown
 * unregisters it so the global registry does not carry over into later tests.
 */
package com.solreza.sdk

import android.app.Activity
import android.content.Intent
import com.solreza.sdk.Harness.click
import com.solreza.sdk.Harness.idleUntil
import com.solreza.sdk.Harness.texts
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.taptopay.TapToPayCallback
import com.solreza.sdk.taptopay.TapToPayConfig
import com.solreza.sdk.taptopay.TapToPayProvider
import com.solreza.sdk.taptopay.TapToPayRegistry
import com.solreza.sdk.taptopay.TapToPayResult
import com.solreza.sdk.ui.PaymentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host app's card reader, held by the test: it answers each read with [read]. */
class TestReader(
    private val available: Boolean = true,
    private val read: (TapToPayConfig, TapToPayCallback) -> Unit = { _, _ -> }
) : TapToPayProvider {
    // Set before the read runs, so tests can see the config even when the read never calls back.
    var started: TapToPayConfig? = null
    var cancelled = false
    // Keeps only the request code of the last forwarded result.
    var forwardedResult: Int? = null

    override fun isAvailable(activity: Activity) = available
    override fun startPayment(activity: Activity, config: TapToPayConfig, callback: TapToPayCallback) {
        started = config
        read(config, callback)
    }
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { forwardedResult = requestCode }
    override fun cancelPayment() { cancelled = true }
}

@RunWith(RobolectricTestRunner::class)
class TapToPayTest {

    private val listener = RecordingListener()

    @After
    fun tearDown() = TapToPayRegistry.unregister()

    private fun shown(sheet: PaymentActivity) = texts(sheet.window.decorView)

    private fun openTapToPay(reader: TestReader): PaymentActivity {
        // The provider must be registered before present, since without one the tab is not
        // offered.
        TapToPayRegistry.register(reader)
        val sheet = Harness.present(Harness.config(channel = PaymentChannel.TAP_TO_PAY), listener)
        // The button text comes from the 250_000 config amount.
        idleUntil("the pay button shows") { "Pay ₦2,500.00" in shown(sheet) }
        return sheet
    }

    @Test
    fun aCardReadByTheHostsReaderEndsInOnSuccess() {
        // As a reader would: the card network settles the payment, then the reader calls back from its own thread.
        val reader = TestReader { config, callback ->
            Thread {
                // The status is settled before onSuccess, so the gateway already reports SUCCESS
                // when the sheet reacts; the callback comes from this thread, not the main one.
                Harness.sandbox(Harness.lastTransaction().systemTxRef, "SUCCESS")
                // The rrn is echoed from the config the sheet passed in.
                callback.onSuccess(TapToPayResult(success = true, responseCode = "00", rrn = config.rrn))
            }.start()
        }
        val sheet = openTapToPay(reader)
        assertTrue("NFC" in shown(sheet))
        click(sheet, "Pay ₦2,500.00")
        idleUntil("onSuccess") { listener.success != null }

        // This checks the config the sheet built for the reader: amount 2500.0, business details
        // and terminal identifiers from the gateway, and a 12-character rrn.
        val config = reader.started!!
        assertEquals(2500.0, config.amount, 0.0)
        assertEquals("Ada's Bookshop", config.businessName)
        assertEquals("2SRZ0001", config.terminalId)
        assertEquals("SRZ000000000001", config.mid)
        assertEquals(12, config.rrn.length)
        assertEquals(PaymentChannel.TAP_TO_PAY, listener.success!!.channel)

        // A result with request code 7 delivered to the sheet must reach the provider's
        // handleActivityResult.
        shadowOf(sheet).callOnActivityResult(7, Activity.RESULT_OK, null)
        assertEquals("results reach the provider", 7, reader.forwardedResult)
    }

    @Test
    fun theTabIsOfferedOnlyWithAProvider() {
        val sheet = Harness.present(Harness.config(), listener)
        assertFalse("NFC" in shown(sheet))
    }

    @Test
    fun anUnavailableReaderIsNotStarted() {
        // An unavailable reader gets a message, and startPayment is never called.
        val reader = TestReader(available = false)
        val sheet = openTapToPay(reader)
        click(sheet, "Pay ₦2,500.00")
        assertTrue("No card reader is available on this device." in shown(sheet))
        assertNull(reader.started)
    }

    @Test
    fun aReaderErrorCanBeRetriedAndACancelReturnsToTheStart() {
        var attempts = 0
        // The first read reports an error and the second a cancel; after the cancel the error is
        // gone and the button is back, with no outcome reported.
        val reader = TestReader { _, callback -> if (++attempts == 1) callback.onError("Card removed too soon") else callback.onCancelled() }
        val sheet = openTapToPay(reader)
        click(sheet, "Pay ₦2,500.00")
        idleUntil("the error shows") { "Card removed too soon" in shown(sheet) }

        click(sheet, "Pay ₦2,500.00")
        idleUntil("the second read ends") { attempts == 2 && "Card removed too soon" !in shown(sheet) }
        assertTrue("Pay ₦2,500.00" in shown(sheet))
        assertNull(listener.success)
        assertNull(listener.failed)
    }

    @Test
    fun closingTheSheetDuringAReadCancelsIt() {
        val reader = TestReader()
        val sheet = openTapToPay(reader)
        click(sheet, "Pay ₦2,500.00")
        idleUntil("the reader starts") { reader.started != null }
        // The default reader never answers, so the read is still pending when ✕ is tapped; closing
        // calls cancelPayment and onCancel.
        click(sheet, "✕")
        assertTrue(reader.cancelled)
        assertTrue(listener.cancelled)
    }
}
