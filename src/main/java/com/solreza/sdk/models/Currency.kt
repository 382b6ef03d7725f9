/*
 * Lists currencies and maps code strings back to them.
 */
package com.solreza.sdk.models

// MARK: - Enums

/**
 * Supported currency codes
 */
enum class Currency(val code: String) {
    NGN("NGN"),
    USD("USD");

    companion object {
        /**
         * Matching ignores case, so "usd" gives USD, and any unknown code gives NGN.
         */
        fun fromCode(code: String): Currency = values().find { it.code.equals(code, ignoreCase = true) } ?: NGN
    }
}
