/*
 * Plain JUnit tests of PaymentStore. They check which channels it offers from the API's channel
 * list, the config's list and any registered tap-to-pay provider, and that fullReset drops an
 * amount taken from polling. The available helper builds a new store for each call.
 * TapToPayRegistry is global, so tearDown unregisters any provider after each test.
 */
package com.solreza.sdk

import android.app.Activity
import android.content.Intent
import com.solreza.sdk.core.PaymentStore
import com.solreza.sdk.models.APIPaymentChannel
import com.solreza.sdk.models.InitiateTransactionResponse
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.models.PaymentChannel.CARD
import com.solreza.sdk.models.PaymentChannel.PAYATTITUDE
import com.solreza.sdk.models.PaymentChannel.TAP_TO_PAY
import com.solreza.sdk.models.PaymentChannel.TRANSFER
import com.solreza.sdk.models.PaymentChannel.USSD
import com.solreza.sdk.models.TransactionDetailsResponse
import com.solreza.sdk.taptopay.TapToPayCallback
import com.solreza.sdk.taptopay.TapToPayConfig
import com.solreza.sdk.taptopay.TapToPayProvider
import com.solreza.sdk.taptopay.TapToPayRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class PaymentStoreTest {

    /**
     * Each pair is an API channel code and its active flag.
     */
    private fun available(configChannels: List<PaymentChannel>, vararg api: Pair<String, Boolean>): List<PaymentChannel> {
        val store = PaymentStore()
        val response = InitiateTransactionResponse(channels = api.map { (code, active) -> APIPaymentChannel(code = code, isActive = active) })
        store.initializeWithAPIResponse(Harness.config().copy(paymentChannels = configChannels), response)
        return store.getAvailableChannels()
    }

    @After
    fun tearDown() = TapToPayRegistry.unregister()

    @Test
    fun availableChannelsAreTheApisActiveOnesNarrowedByTheConfig() {
        // Traced: the active known codes are ussd_code→USSD and CARD→CARD; bank_transfer is
        // inactive and crypto matches no channel. An empty config keeps API order. The config
        // [TRANSFER, CARD, USSD] narrows this to [CARD, USSD] in config order, and a config
        // sharing nothing falls back to the API list.
        val api = arrayOf("ussd_code" to true, "CARD" to true, "bank_transfer" to false, "crypto" to true, "nfc" to true)
        assertEquals(listOf(USSD, CARD), available(emptyList(), *api))
        assertEquals(listOf(CARD, USSD), available(listOf(TRANSFER, CARD, USSD), *api))
        assertEquals("a config sharing nothing is ignored", listOf(USSD, CARD), available(listOf(PAYATTITUDE), *api))
        // Once a provider is registered, TAP_TO_PAY joins the list at its end.
        TapToPayRegistry.register(object : TapToPayProvider {
            override fun isAvailable(activity: Activity) = true
            override fun startPayment(activity: Activity, config: TapToPayConfig, callback: TapToPayCallback) {}
            override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
            override fun cancelPayment() {}
        })
        assertEquals(listOf(USSD, CARD, TAP_TO_PAY), available(emptyList(), *api))
    }

    @Test
    fun withoutActiveApiChannelsTheConfigOrEveryChannelIsOffered() {
        // With "card" inactive there are no active API channels, so the config list is used minus
        // TAP_TO_PAY, as no provider is registered; an empty config yields every other channel.
        assertEquals(listOf(TRANSFER, CARD), available(listOf(TRANSFER, CARD, TAP_TO_PAY), "card" to false))
        assertEquals(PaymentChannel.entries - TAP_TO_PAY, available(emptyList()))
    }

    @Test
    fun aNewSessionAfterAFullResetShowsItsOwnAmount() {
        val store = PaymentStore()
        store.initializeWithAPIResponse(Harness.config(), InitiateTransactionResponse(amount = 2500.0))
        // The polled amountToDebit of 2537.5 replaces the initiation amount of 2500.0.
        store.updateFromPollingResponse(TransactionDetailsResponse(amountToDebit = 2537.5))
        assertEquals(2537.5, store.responseAmount, 0.0)
        store.fullReset()
        store.initialize(Harness.config().copy(amount = 100_000))
        // After fullReset, a config amount of 100_000 gives 1000.0, not the stale 2537.5.
        assertEquals(1000.0, store.responseAmount, 0.0)
    }
}
