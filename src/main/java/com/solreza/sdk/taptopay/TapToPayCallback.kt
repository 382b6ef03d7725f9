package com.solreza.sdk.taptopay

/**
 * Callback from the Tap to Pay provider.
 */
interface TapToPayCallback {
    /**
     * Called when the card payment completes successfully.
     */
    fun onSuccess(result: TapToPayResult)

    /**
     * Called when the card payment fails.
     */
    fun onError(message: String)

    /**
     * Called when the user cancels the payment.
     */
    fun onCancelled()
}
