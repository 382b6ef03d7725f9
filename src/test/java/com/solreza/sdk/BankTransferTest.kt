/*
 * Robolectric tests of the bank-transfer channel. Each test presents a sheet through Harness with
 * the transfer channel and a RecordingListener, then drives it by clicking visible text and idling
 * until a condition holds. openTransfer waits for a provider label ending in "(change)", so every
 * test starts only after the providers have loaded. The three tests cover the path from issuing an
 * account to onSuccess once the sandbox settles the transaction, switching provider through the
 * action-sheet picker, and a failed initiation followed by Retry.
 */
package com.solreza.sdk

import androidx.fragment.app.DialogFragment
import com.solreza.sdk.Harness.channelFragment
import com.solreza.sdk.Harness.click
import com.solreza.sdk.Harness.idleUntil
import com.solreza.sdk.Harness.texts
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.ui.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BankTransferTest {

    /**
     * JUnit makes a fresh instance for each test, so each test records its callbacks separately.
     */
    private val listener = RecordingListener()

    private fun shown(sheet: PaymentActivity) = texts(sheet.window.decorView)

    private fun openTransfer(): PaymentActivity {
        val sheet = Harness.present(Harness.config(channel = PaymentChannel.TRANSFER), listener)
        // Only the selected provider's label ends in "(change)", so its appearance shows that the
        // provider list has arrived.
        idleUntil("the providers load") { shown(sheet).any { it.endsWith("(change)") } }
        return sheet
    }

    @Test
    fun aTransferToTheIssuedAccountEndsInOnSuccess() {
        val sheet = openTransfer()
        assertTrue("the best success rate is preselected", "Providus Bank  (change)" in shown(sheet))
        click(sheet, "Get Account Number")
        idleUntil("the account shows") { "Account Number" in shown(sheet) }

        // The recorded transaction gives the expected account number and the systemTxRef that the
        // sandbox call needs later.
        val tx = Harness.lastTransaction()
        val number = tx.accountNumber!!
        assertEquals(10, number.length)
        assertTrue(shown(sheet).containsAll(listOf("Providus Bank", number, "Ada's Bookshop", "₦2,500.00")))
        assertTrue(shown(sheet).any { it.startsWith("• This account expires at") })

        click(sheet, "I have sent the money")
        // The button tap alone does not finish the flow. onSuccess comes only after the sandbox
        // marks the transaction SUCCESS.
        Harness.sandbox(tx.systemTxRef, "SUCCESS")
        idleUntil("onSuccess") { listener.success != null }
        assertEquals(PaymentChannel.TRANSFER, listener.success!!.channel)
        assertEquals(2500.0, listener.success!!.amount, 0.0)
    }

    @Test
    fun theCustomerCanChooseAnotherProvider() {
        val sheet = openTransfer()
        click(sheet, "Providus Bank  (change)")
        // The picker is a DialogFragment in the channel fragment's child manager under
        // "action_sheet", so its rows are searched in its own view, not the activity window.
        val picker = channelFragment(sheet).childFragmentManager.findFragmentByTag("action_sheet") as DialogFragment
        assertTrue(texts(picker.requireView()).containsAll(listOf("Wema Bank", "93% success · usually noticed in 45 s")))
        click(sheet, "Moniepoint MFB", picker.requireView())
        assertTrue("Moniepoint MFB  (change)" in shown(sheet))

        click(sheet, "Get Account Number")
        idleUntil("the account shows") { "Account Number" in shown(sheet) }
        assertTrue("Moniepoint MFB" in shown(sheet))
    }

    @Test
    fun aFailedInitiationShowsItsMessageAndRetryIssuesTheAccount() {
        val sheet = openTransfer()
        // Only the click inside this block runs with the gateway down; Retry afterwards runs
        // against a working gateway.
        Harness.withGatewayDown {
            click(sheet, "Get Account Number")
            idleUntil("the error shows") { "Retry" in shown(sheet) }
        }
        assertTrue(shown(sheet).any { it.startsWith("Network error") })
        click(sheet, "Retry")
        idleUntil("the account shows") { "Account Number" in shown(sheet) }
    }
}
