/*
 * Lists the stages of a card payment, each holding its wire string in value and in its Gson
 * serialized name.
 */
package com.solreza.sdk.models

import com.google.gson.annotations.SerializedName

// MARK: - Enums

/**
 * Stage of the card payment transaction
 */
enum class CardPaymentStage(val value: String) {
    /**
     * Each Gson name matches value, so JSON and value always agree.
     */
    @SerializedName("DEVICE_COLLECTION")
    DEVICE_COLLECTION("DEVICE_COLLECTION"),
    @SerializedName("CARD_AUTHENTICATION_3D")
    CARD_AUTHENTICATION_3D("CARD_AUTHENTICATION_3D"),
    @SerializedName("PENDING")
    PENDING("PENDING"),
    @SerializedName("COMPLETED")
    COMPLETED("COMPLETED"),
    @SerializedName("FAILED")
    FAILED("FAILED")
}
