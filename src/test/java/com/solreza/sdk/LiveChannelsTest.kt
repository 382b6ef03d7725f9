/*
 * Robolectric tests of the channels that need a live key: USSD, the push channel and the hosted
 * checkout. A final case shows each channel's notice under a test key. Each test presents a sheet
 * through Harness, drives it by clicking visible text, and settles the transaction with
 * Harness.sandbox. USSD depends on the bank list, so waitForBanks waits for the placeholder with
 * the loading text gone. The checkout tests find the WebView in the latest dialog through
 * ShadowDialog and report page loads to its client by hand.
 */
package com.solreza.sdk

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.solreza.sdk.Harness.channelFragment
import com.solreza.sdk.Harness.click
import com.solreza.sdk.Harness.idleUntil
import com.solreza.sdk.Harness.texts
import com.solreza.sdk.Harness.viewsOf
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.ui.PaymentActivity
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LiveChannelsTest {

    /**
     * JUnit creates a new instance for each test, so callbacks never carry over between tests.
     */
    private val listener = RecordingListener()

    private fun shown(sheet: PaymentActivity) = texts(sheet.window.decorView)

    private fun waitForBanks(sheet: PaymentActivity) = idleUntil("the banks load") {
        // Checking both keeps the wait from ending while the screen still says the banks are
        // loading.
        shown(sheet).let { "Choose a bank..." in it && "Loading banks..." !in it }
    }

    @Test
    fun aDialledUssdCodeEndsInOnSuccess() {
        val sheet = Harness.present(Harness.config(LIVE_KEY, PaymentChannel.USSD), listener)
        waitForBanks(sheet)
        click(sheet, "Choose a bank...")
        val picker = channelFragment(sheet).childFragmentManager.findFragmentByTag("action_sheet") as DialogFragment
        val banks = texts(picker.requireView())
        // The assertion message prints the whole bank list, so a failure shows which banks were
        // offered.
        assertTrue(banks.toString(), "Zenith Bank" in banks && "Kuda Microfinance Bank" !in banks)
        // Exactly one EditText in the picker means the search field is present.
        assertEquals("seven USSD banks bring the search field", 1, viewsOf<EditText>(picker.requireView()).size)
        click(sheet, "Guaranty Trust Bank", picker.requireView())

        click(sheet, "Generate USSD Code")
        val tx = Harness.lastTransaction()
        // The expected code is built from the last eight characters of systemTxRef, so the test
        // knows the exact string before it appears.
        val code = "*737*000*${tx.systemTxRef.takeLast(8)}#"
        idleUntil("the code shows") { code in shown(sheet) }
        assertTrue(shown(sheet).containsAll(listOf("Bank: Guaranty Trust Bank", "Amount: ₦2,500.00")))

        click(sheet, "Copy Code")
        val clipboard = sheet.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        click(sheet, "Dial Code")
        val dial = shadowOf(sheet).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // schemeSpecificPart is decoded, so it compares equal to the raw code even though the code
        // contains "#".
        assertEquals(code, dial.data!!.schemeSpecificPart)

        click(sheet, "I Have Dialed the Code")
        // The confirming text shows as soon as the button is tapped, before any status change.
        assertTrue("Confirming payment..." in shown(sheet))
        Harness.sandbox(tx.systemTxRef, "SUCCESS")
        idleUntil("onSuccess") { listener.success != null }
        assertEquals(PaymentChannel.USSD, listener.success!!.channel)
        assertEquals(2500.0, listener.success!!.amount, 0.0)
    }

    @Test
    fun aFailedBankLoadShowsItsErrorAndRetryLoadsAgain() {
        val sheet = Harness.present(Harness.config(LIVE_KEY, PaymentChannel.PAYATTITUDE), listener)
        // Starting from the push sheet, opening the USSD tab while the gateway is down makes the
        // bank load fail.
        Harness.withGatewayDown {
            click(sheet, "USSD")
            idleUntil("the error shows") { "Retry" in shown(sheet) }
        }
        assertTrue(shown(sheet).any { it.startsWith("Network error") })
        click(sheet, "Retry")
        waitForBanks(sheet)
        assertFalse("Retry" in shown(sheet))
    }

    @Test
    fun anApprovedPayAttitudePushEndsInOnSuccess() {
        val sheet = Harness.present(Harness.config(LIVE_KEY, PaymentChannel.PAYATTITUDE), listener)
        idleUntil("the form shows") { "Pay ₦2,500.00" in shown(sheet) }
        // The form holds one EditText, and it is already filled when the form appears.
        assertEquals("08031234567", viewsOf<EditText>(sheet.window.decorView).single().text.toString())

        click(sheet, "Pay ₦2,500.00")
        idleUntil("the waiting panel shows") { "Approve Payment" in shown(sheet) }
        assertTrue(shown(sheet).any { it.contains("ending in ...4567") })
        // The waiting panel starts at five minutes.
        assertTrue("Time remaining: 5:00" in shown(sheet))
        // The push channel records its transaction under the channel name "ussd_push".
        assertEquals("ussd_push", Harness.lastTransaction().channel)

        Harness.sandbox(Harness.lastTransaction().systemTxRef, "SUCCESS")
        idleUntil("onSuccess") { listener.success != null }
        assertEquals(PaymentChannel.PAYATTITUDE, listener.success!!.channel)
    }

    @Test
    fun payAttitudeChecksThePhoneAndCancelStopsFollowing() {
        val sheet = Harness.present(Harness.config(LIVE_KEY, PaymentChannel.PAYATTITUDE), listener)
        idleUntil("the form shows") { "Pay ₦2,500.00" in shown(sheet) }
        val phone = viewsOf<EditText>(sheet.window.decorView).single()
        phone.setText("080123")
        click(sheet, "Pay ₦2,500.00")
        assertTrue("Please enter a valid phone number" in shown(sheet))
        // An invalid phone number is rejected before any request is made, so the status stays
        // INITIATED.
        assertEquals("nothing was sent", "INITIATED", Harness.lastTransaction().status)

        phone.setText("08031234567")
        click(sheet, "Pay ₦2,500.00")
        idleUntil("the waiting panel shows") { "Approve Payment" in shown(sheet) }
        click(sheet, "Cancel Payment")
        assertTrue("Pay ₦2,500.00" in shown(sheet))
        Harness.sandbox(Harness.lastTransaction().systemTxRef, "SUCCESS")
        // After Cancel, a later SUCCESS must not reach the listener. The loop gives any leftover
        // polling time to run before asserting.
        repeat(30) { Harness.idleUntil("a moment passes") { true }; Thread.sleep(10) }
        assertNull(listener.success)
    }

    private fun openCheckout(sheet: PaymentActivity): WebView {
        idleUntil("the pay button shows") { "Pay ₦2,500.00" in shown(sheet) }
        click(sheet, "Pay ₦2,500.00")
        // The checkout opens in a plain Dialog, so ShadowDialog's latest dialog is checked instead
        // of a fragment.
        idleUntil("the checkout opens") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return viewsOf<WebView>(ShadowDialog.getLatestDialog().window!!.decorView).single()
    }

    @Test
    fun aPaidMoniFlowCheckoutEndsInOnSuccess() {
        val sheet = Harness.present(Harness.config(LIVE_KEY, PaymentChannel.MONIFLOW), listener)
        // A drawable with positive intrinsic width shows that the logo image has loaded.
        idleUntil("the logo shows") { viewsOf<ImageView>(sheet.window.decorView).any { (it.drawable?.intrinsicWidth ?: 0) > 0 } }

        val webView = openCheckout(sheet)
        val checkoutUrl = shadowOf(webView).lastLoadedUrl
        // A checkout address that carries the shop's return address is not yet the end.
        shadowOf(webView).webViewClient.onPageFinished(webView, "$checkoutUrl?callback_url=https%3A%2F%2Fshop.example%2Fsuccess")
        assertTrue("the checkout stays open", ShadowDialog.getLatestDialog().isShowing)
        // The customer taps Pay on the page: its form posts, and the page lands on the success URL.
        val landed = OkHttpClient().newCall(Request.Builder().url("$checkoutUrl/pay").post(FormBody.Builder().build()).build())
            .execute().use { it.request.url.toString() }
        assertTrue(landed, landed.endsWith("/success"))
        shadowOf(webView).webViewClient.onPageFinished(webView, landed)

        // Reporting the landed URL closes the dialog at once, before any idling.
        assertFalse("the checkout closes", ShadowDialog.getLatestDialog().isShowing)
        idleUntil("onSuccess") { listener.success != null }
        assertEquals(PaymentChannel.MONIFLOW, listener.success!!.channel)
        assertTrue("Payment Successful" in shown(sheet))
    }

    @Test
    fun closingTheCheckoutUnpaidReturnsToTheStartAndTryAgainChecksTheStatus() {
        val sheet = Harness.present(Harness.config(LIVE_KEY, PaymentChannel.MONIFLOW), listener)
        openCheckout(sheet)
        // Cancel inside the dialog returns the sheet to its pay button without any callback.
        click(sheet, "Cancel", ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue("Pay ₦2,500.00" in shown(sheet))

        openCheckout(sheet)
        // Try Again shows the confirmation wait, and the FAILED status set afterwards ends in
        // onFailed.
        click(sheet, "Try Again")
        idleUntil("the status is checked") { "Waiting for payment confirmation..." in shown(sheet) }
        Harness.sandbox(Harness.lastTransaction().systemTxRef, "FAILED")
        idleUntil("onFailed") { listener.failed != null }
        assertEquals(PaymentChannel.MONIFLOW, listener.failed!!.channel)
    }

    @Test
    fun eachLiveOnlyChannelShowsItsNoticeInTestMode() {
        val sheet = Harness.present(Harness.config(TEST_KEY, PaymentChannel.USSD), listener)
        idleUntil("the notice shows") { "USSD Not Available in Test Mode" in shown(sheet) }
        // Each tab is selected by its label, and each must show its own test-mode notice.
        click(sheet, "Push")
        idleUntil("the notice shows") { "PayAttitude Not Available in Test Mode" in shown(sheet) }
        click(sheet, "MoniFlow")
        idleUntil("the notice shows") { "MoniFlow Not Available in Test Mode" in shown(sheet) }
    }
}
