package com.solreza.sdk.models

/**
 * Bank transfer provider details
 */
data class BankTransferProviderResponse(
    val providerId: String = "",
    val providerName: String = "",
    val bankName: String? = null,
    val oneTimeAccountSuccessRate: Double? = null,
    val averageTimeToTransactionNotificationMs: Int? = null,
    val totalAssignedOneTimeAccounts: Int? = null,
    val totalCompletedOneTimeAccounts: Int? = null
)
