/*
 * The example host app: a single screen that opens the payment sheet with a full PaymentConfig as
 * soon as it starts, and prints every callback the SDK's listener receives.
 */
package com.solreza.example

import android.app.Activity
import android.os.Bundle
import com.solreza.sdk.PaymentSDK
import com.solreza.sdk.models.ChargeAllocation
import com.solreza.sdk.models.Currency
import com.solreza.sdk.models.PaymentChannel
import com.solreza.sdk.models.PaymentConfig
import com.solreza.sdk.models.PaymentFailedPayload
import com.solreza.sdk.models.PaymentSuccessPayload

/**
 * Serves as the sheet's listener as well as its host, so every result of the sheet it opens comes
 * back to the four overrides below, which only log it.
 */
class ExampleHostActivity : Activity(), PaymentSDK.PaymentSDKListener {

    /**
     * Set to true by onReady and never reset. Code outside the class can read it but not set it,
     * so a caller driving the activity can poll it to learn when the sheet has loaded.
     */
    var ready = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The public key comes from the launching intent's "publicKey" extra and falls back to a
        // built-in test key; all other fields are fixed. Every channel is offered, with card
        // preselected.
        val config = PaymentConfig(
            publicKey = intent.getStringExtra("publicKey") ?: "pk_test_5olreza0demo",
            amount = 250_000,
            currency = Currency.NGN,
            email = "ada.obi@example.com",
            fullName = "Ada Obi",
            address1 = "12 Marina Road",
            phoneNumber = "08031234567",
            narration = "Order #1042",
            paymentChannels = PaymentChannel.entries.toList(),
            defaultChannel = PaymentChannel.CARD,
            city = "Lagos",
            productName = "Three paperbacks",
            chargeAllocation = ChargeAllocation.CUSTOMER
        )
        // Called from onCreate, so the sheet opens as soon as the activity is created. This
        // activity is passed both as the context and as the listener.
        PaymentSDK.present(this, config, this)
    }

    override fun onReady() {
        ready = true
        println("[example] onReady")
    }

    /**
     * This callback and the two after it only print; ready is left as it was.
     */
    override fun onSuccess(payload: PaymentSuccessPayload) = println("[example] onSuccess: $payload")

    override fun onFailed(payload: PaymentFailedPayload) = println("[example] onFailed: $payload")

    override fun onCancel() = println("[example] onCancel")
}
