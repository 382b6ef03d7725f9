package com.solreza.sdk.models

/**
 * API response wrapper for USSD banks
 */
data class USSDBanksResponseWrapper(
    /** Whether the request was successful */
    val success: Boolean = false,
    
    /** Response data containing banks array */
    val data: USSDBanksData = USSDBanksData()
) {
    /**
     * Data container for USSD banks response
     */
    data class USSDBanksData(
        val banks: List<USSDBank> = emptyList()
    )
}
