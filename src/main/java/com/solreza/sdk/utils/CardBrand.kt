/*
 * Lists card brands with each brand's string id, accepted card-number lengths, CVV length and
 * display label. CardBrandDetector.isValid reads validLengths to reject numbers of the wrong
 * length.
 */
package com.solreza.sdk.utils

/**
 * Card brands that can be detected from a card's first digits.
 */
enum class CardBrand(val brandId: String) {
    VISA("visa"),
    MASTERCARD("mastercard"),
    VERVE("verve"),
    AMERICAN_EXPRESS("american-express"),
    DISCOVER("discover"),
    UNIONPAY("unionpay"),
    UNKNOWN("unknown");

    /** Allowed PAN lengths for this brand. */
    val validLengths: List<Int>
        get() = when (this) {
            VISA -> listOf(16, 19)
            MASTERCARD -> listOf(16)
            VERVE -> listOf(16, 18, 19)
            AMERICAN_EXPRESS -> listOf(15)
            DISCOVER -> listOf(16, 19)
            UNIONPAY -> listOf(16, 17, 18, 19)
            UNKNOWN -> listOf(16, 17, 18, 19)
        }

    /**
     * Largest accepted length, such as 19 for VERVE and 15 for AMERICAN_EXPRESS. Every list is
     * non-empty, so max() cannot throw.
     */
    val maxLength: Int get() = validLengths.max()
    /**
     * Only AMERICAN_EXPRESS uses a four-digit CVV.
     */
    val cvvLength: Int get() = if (this == AMERICAN_EXPRESS) 4 else 3

    val displayName: String
        get() = when (this) {
            VISA -> "Visa"
            MASTERCARD -> "Mastercard"
            VERVE -> "Verve"
            AMERICAN_EXPRESS -> "Amex"
            DISCOVER -> "Discover"
            UNIONPAY -> "UnionPay"
            UNKNOWN -> "Card"
        }
}
