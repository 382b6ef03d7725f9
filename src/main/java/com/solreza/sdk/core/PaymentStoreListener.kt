/*
 * Receives every change that PaymentStore announces: status and step transitions, general state
 * refreshes, non-null errors, and the final result of completion, failure or cancellation.
 */
package com.solreza.sdk.core

import com.solreza.sdk.api.PaymentAPIError
import com.solreza.sdk.models.PaymentResult
import com.solreza.sdk.models.PaymentStatus
import com.solreza.sdk.models.PaymentStep

interface PaymentStoreListener {
    fun onStatusChanged(store: PaymentStore, status: PaymentStatus)
    fun onStepChanged(store: PaymentStore, step: PaymentStep)
    fun onStateUpdated(store: PaymentStore)
    fun onCompleted(store: PaymentStore, result: PaymentResult)
    fun onError(store: PaymentStore, error: PaymentAPIError)
}
