/*
 * Launches the payment screen for a host activity and reports its outcome through one shared
 * listener. present() stores the listener here and hands the config to PaymentActivity through a
 * static field before starting it, so a later call replaces both.
 */
package com.solreza.sdk

import android.app.Activity
import android.content.Intent
import com.solreza.sdk.models.PaymentConfig
import com.solreza.sdk.models.PaymentFailedPayload
import com.solreza.sdk.models.PaymentSuccessPayload
import com.solreza.sdk.ui.PaymentActivity

object PaymentSDK {
    const val VERSION = "1.0.0"

    interface PaymentSDKListener {
        fun onSuccess(payload: PaymentSuccessPayload)
        fun onFailed(payload: PaymentFailedPayload)
        fun onCancel()
        fun onReady() {}
    }

    var debugMode: Boolean = false

    internal var listener: PaymentSDKListener? = null

    fun present(activity: Activity, config: PaymentConfig, listener: PaymentSDKListener? = null) {
        // A blank name fails at once through the listener, storing nothing and launching nothing;
        // with no listener the call just returns.
        if (config.fullName.isBlank()) {
            listener?.onFailed(
                PaymentFailedPayload(
                    amount = config.amount / 100.0,
                    currency = config.currency,
                    message = "Invalid config: 'fullName' is required. Please supply the customer's full name (e.g. first and last name) in PaymentConfig.fullName before calling present().",
                    errorCode = "INVALID_CONFIG"
                )
            )
            return
        }
        this.listener = listener
        PaymentActivity.pendingConfig = config
        val intent = Intent(activity, PaymentActivity::class.java)
        activity.startActivity(intent)
    }
}
