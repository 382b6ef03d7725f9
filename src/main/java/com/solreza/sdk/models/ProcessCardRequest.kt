package com.solreza.sdk.models

// -- Request models ------------------------------------------------------------

internal data class ProcessCardRequest(
    val cardData: CardDataPayload,
    val amountData: AmountDataPayload,
    val deviceInformation: DeviceInformationPayload,
    val saveCard: Boolean,
)
