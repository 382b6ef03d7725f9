package com.solreza.sdk.taptopay

import android.app.Activity
import android.content.Intent

/**
 * Provider interface for Tap to Pay card transactions.
 *
 * Implement this in the hosting app and register it with [TapToPayRegistry]
 * before using the Tap to Pay payment option.
 */
interface TapToPayProvider {

    /**
     * Returns true if a card reader is available.
     */
    fun isAvailable(activity: Activity): Boolean

    /**
     * Start a card payment.
     *
     * @param activity The current activity.
     * @param config Configuration with amount, terminal ID, partner ID, etc.
     * @param callback Callback to deliver the transaction result.
     */
    fun startPayment(activity: Activity, config: TapToPayConfig, callback: TapToPayCallback)

    /**
     * Forward the activity result from the hosting activity's onActivityResult.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /**
     * Cancel the ongoing payment.
     */
    fun cancelPayment()
}
