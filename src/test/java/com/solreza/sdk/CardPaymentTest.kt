/*
 * Robolectric tests of the card channel, from the form through the 3-D Secure popups to the
 * listener callbacks. openCard presents a fresh sheet with a new RecordingListener and waits for
 * the pay button. fill types into fields found by their hints, and popup looks up the
 * ThreeDSPopupFragment under "three_ds". reachChallenge finishes device collection by calling the
 * page's JavaScript bridge directly. Challenge tests then post the page's form with OkHttp and
 * report the landing URL to the WebView client. Saved-card tests first pay once with saving ticked
 * for an email, then open a new sheet with that email.
 */
package com.solreza.sdk

import android.os.Looper
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.solreza.sdk.Harness.channelFragment
import com.solreza.sdk.Harness.click
import com.solreza.sdk.Harness.idleUntil
import com.solreza.sdk.Harness.texts
import com.solreza.sdk.Harness.viewsOf
import com.solreza.sdk.channels.ThreeDSPopupFragment
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.ui.PaymentActivity
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {

    /**
     * A var because openCard replaces it, so a second sheet within one test records into its own
     * listener.
     */
    private var listener = RecordingListener()

    private fun shown(sheet: PaymentActivity) = texts(sheet.window.decorView)

    private fun field(sheet: PaymentActivity, hint: String): EditText =
        viewsOf<EditText>(sheet.window.decorView).last { it.hint == hint }

    private fun openCard(email: String = "ada@example.com", saveCards: Boolean = false): PaymentActivity {
        listener = RecordingListener()
        // copy keeps the harness defaults and swaps only the email. enableSaveCard is then set on
        // the copy, so the save checkbox appears only in the tests that ask for it.
        val config = Harness.config().copy(email = email).apply { enableSaveCard = saveCards }
        val sheet = Harness.present(config, listener)
        idleUntil("the card form shows") { "Pay ₦2,500.00" in shown(sheet) }
        return sheet
    }

    /**
     * The default expiry and CVV pass validation, so most callers pass only the number.
     */
    private fun fill(sheet: PaymentActivity, number: String, expiry: String = "1230", cvv: String = "123") {
        field(sheet, "0000 0000 0000 0000").setText(number)
        field(sheet, "MM/YY").setText(expiry)
        field(sheet, "123").setText(cvv)
    }

    private fun popup(sheet: PaymentActivity): ThreeDSPopupFragment? =
        channelFragment(sheet).childFragmentManager.findFragmentByTag("three_ds") as? ThreeDSPopupFragment

    /** Takes the challenge card through device collection, driving the hidden page as its script would. */
    private fun reachChallenge(sheet: PaymentActivity): WebView {
        fill(sheet, "5555555555554444")
        click(sheet, "Pay ₦2,500.00")
        idleUntil("device collection opens") { popup(sheet)?.view != null }
        // single also asserts that the popup holds exactly one WebView at this stage.
        val collector = viewsOf<WebView>(popup(sheet)!!.requireView()).single()
        // The page's script would call onMessage on the object registered as "AndroidBridge". The
        // test fetches that object from the shadow and invokes the method by reflection.
        val bridge = shadowOf(collector).getJavascriptInterface("AndroidBridge")
        bridge.javaClass.getMethod("onMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"MessageType":"profile.completed","Status":true}""")
        // Moves the main looper's clock forward three seconds, so work delayed after the
        // collection message runs before the challenge is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        idleUntil("the challenge opens") { popup(sheet)?.view?.let { "Secure Verification" in texts(it) } == true }
        return viewsOf<WebView>(popup(sheet)!!.requireView()).single()
    }

    @Test
    fun aFrictionlessCardEndsInOnSuccess() {
        val sheet = openCard()
        assertEquals("Ada Obi", field(sheet, "Ada Obi").text.toString())
        assertTrue("no save option unless enabled", viewsOf<CheckBox>(sheet.window.decorView).isEmpty())
        fill(sheet, "4111111111111111")
        assertEquals("4111 1111 1111 1111", field(sheet, "0000 0000 0000 0000").text.toString())
        assertTrue("the card preview follows", shown(sheet).containsAll(listOf("4111 1111 1111 1111", "12/30", "Visa")))

        click(sheet, "Pay ₦2,500.00")
        idleUntil("onSuccess") { listener.success != null }
        assertEquals(PaymentChannel.CARD, listener.success!!.channel)
        assertEquals(2500.0, listener.success!!.amount, 0.0)
        assertEquals("SUCCESS", Harness.lastTransaction().status)
    }

    @Test
    fun aChallengeCardPassesBothPopupsToOnSuccess() {
        val sheet = openCard()
        val challenge = reachChallenge(sheet)
        val page = shadowOf(challenge).lastLoadDataWithBaseURL.data
        // The challenge form's action is the return address. It and the hidden reference are
        // pulled from the page so the test can post the form itself.
        val action = Regex("action=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val reference = Regex("name=\"reference\" value=\"([^\"]+)\"").find(page)!!.groupValues[1]
        assertTrue(action, action.endsWith("/payments/card/${Harness.lastTransaction().id}/payment-complete"))
        // An issuer's page that only carries the return address in its query is not the end.
        shadowOf(challenge).webViewClient.onPageFinished(challenge, "https://acs.example/challenge?return_url=$action")
        // Runs all posted work first, so a popup that wrongly closed on the query-only URL would
        // already be gone when asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("the challenge stays open", popup(sheet) != null)

        // The customer types the code and the form posts it to the returnUrl, where the page then lands.
        val form = FormBody.Builder().add("otp", "123456").add("reference", reference).build()
        // Posts the OTP to the return address as the page's form would, then checks the response
        // text.
        val landed = OkHttpClient().newCall(Request.Builder().url(action).post(form).build()).execute().use { it.body!!.string() }
        assertTrue(landed, "Authentication successful" in landed)
        // Only a finished load of the return address itself lets the popup complete and the flow
        // reach onSuccess.
        shadowOf(challenge).webViewClient.onPageFinished(challenge, action)

        idleUntil("onSuccess") { listener.success != null }
        assertEquals(PaymentChannel.CARD, listener.success!!.channel)
    }

    @Test
    fun cancellingTheChallengeReturnsToTheFormWithAMessage() {
        val sheet = openCard()
        reachChallenge(sheet)
        // Cancel lives in the popup's own view, so the click searches there.
        click(sheet, "Cancel", popup(sheet)!!.requireView())
        idleUntil("the popup closes") { popup(sheet) == null }
        assertTrue("Card verification was cancelled. Please try again." in shown(sheet))
        // A cancelled challenge calls neither callback; the sheet returns to the form showing the
        // message.
        assertNull(listener.success)
        assertNull(listener.failed)

        val again = openCard()
        reachChallenge(again)
        // The second sheet checks that a back press on the popup's dialog behaves like Cancel.
        @Suppress("DEPRECATION") popup(again)!!.requireDialog().onBackPressed()
        idleUntil("the popup closes") { popup(again) == null }
        assertTrue("Card verification was cancelled. Please try again." in shown(again))
    }

    @Test
    fun aDeclinedCardEndsInOnFailed() {
        val sheet = openCard()
        fill(sheet, "4000000000000002")
        click(sheet, "Pay ₦2,500.00")
        idleUntil("onFailed") { listener.failed != null }
        // The issuer's decline text reaches the listener as the failure message.
        assertEquals("Card declined by the issuer", listener.failed!!.message)
        assertEquals(PaymentChannel.CARD, listener.failed!!.channel)
        assertTrue("Payment Failed" in shown(sheet))
    }

    @Test
    fun aPickedTestCardFillsTheForm() {
        val sheet = openCard()
        click(sheet, "Use a test card")
        // The fragment exists before its view does, so the wait checks the view.
        idleUntil("the test cards show") { channelFragment(sheet).childFragmentManager.findFragmentByTag("action_sheet")?.view != null }
        val picker = channelFragment(sheet).childFragmentManager.findFragmentByTag("action_sheet") as DialogFragment
        assertTrue("3-D Secure challenge: the code is 123456" in texts(picker.requireView()))
        // One pick fills number, expiry, CVV and name, and the brand text follows the new number.
        click(sheet, "•••• 4444 · Mastercard", picker.requireView())

        assertEquals("5555 5555 5555 4444", field(sheet, "0000 0000 0000 0000").text.toString())
        assertEquals("06/29", field(sheet, "MM/YY").text.toString())
        assertEquals("123", field(sheet, "123").text.toString())
        assertEquals("Test User", field(sheet, "Ada Obi").text.toString())
        assertTrue("Mastercard" in shown(sheet))
    }

    /** Pays once with "save this card" ticked, so the customer has a saved card afterwards. */
    private fun saveACard(email: String) {
        val sheet = openCard(email, saveCards = true)
        // openCard enabled saving, so exactly one checkbox exists here.
        viewsOf<CheckBox>(sheet.window.decorView).single().isChecked = true
        fill(sheet, "4111111111111111")
        click(sheet, "Pay ₦2,500.00")
        idleUntil("onSuccess") { listener.success != null }
    }

    @Test
    fun aSavedCardPaysWithOnlyItsCvv() {
        saveACard("saver@example.com")
        val sheet = openCard("saver@example.com", saveCards = true)
        // The saved cards appear after the form, so the test waits for the masked entry.
        idleUntil("the saved card shows") { "VISA •••• 1111  12/30" in shown(sheet) }
        click(sheet, "Use")
        // The first tap without a CVV only shows the prompt; the second tap, after the CVV is
        // typed, pays.
        click(sheet, "Pay with •••• 1111")
        assertTrue("Enter the card's CVV" in shown(sheet))
        viewsOf<EditText>(sheet.window.decorView).first { it.hint == "123" }.setText("123")
        click(sheet, "Pay with •••• 1111")
        idleUntil("onSuccess") { listener.success != null }
        assertEquals(PaymentChannel.CARD, listener.success!!.channel)
    }

    @Test
    fun aSavedCardCanBeRemoved() {
        saveACard("remover@example.com")
        val sheet = openCard("remover@example.com")
        idleUntil("the saved card shows") { "Saved Cards" in shown(sheet) }
        click(sheet, "Remove")
        idleUntil("the card is gone") { "Saved Cards" !in shown(sheet) }
        val again = openCard("remover@example.com")
        // Nothing signals that a list will not reappear, so the test idles twenty rounds with
        // short sleeps before asserting.
        repeat(20) { idleUntil("a moment passes") { true }; Thread.sleep(10) }
        assertFalse("Saved Cards" in shown(again))
    }

    @Test
    fun eachFieldIsCheckedBeforeAnythingIsSent() {
        val sheet = openCard()
        // A blank name with the other fields empty yields all four messages from one tap.
        field(sheet, "Ada Obi").setText(" ")
        click(sheet, "Pay ₦2,500.00")
        assertTrue(shown(sheet).containsAll(listOf("Enter the name on the card", "Enter a valid card number",
            "Enter a valid expiry date", "Enter the 3-digit CVV")))

        field(sheet, "Ada Obi").setText("Ada Obi")
        val cases = mapOf(
            Triple("4111111111111112", "1230", "123") to "Enter a valid card number",
            Triple("4111111111111111", "1330", "123") to "Enter a valid expiry date",
            Triple("4111111111111111", "0120", "123") to "Enter a valid expiry date",
            Triple("378282246310005", "1230", "123") to "Enter the 4-digit CVV"
        )
        // Each case breaks one field, and the assertion demands exactly that one message among the
        // texts starting "Enter ".
        for ((card, error) in cases) {
            fill(sheet, card.first, card.second, card.third)
            click(sheet, "Pay ₦2,500.00")
            val errors = shown(sheet).filter { it.startsWith("Enter ") }
            assertEquals("$card", listOf(error), errors)
        }
        // Failed validation never sends a request, so the sheet's transaction still reads
        // INITIATED.
        assertEquals("nothing was sent", "INITIATED", Harness.lastTransaction().status)
    }
}
