package com.solreza.sdk.models

/**
 * A saved card for the current profile.
 * Used to process a transaction with a previously captured card token.
 */
data class SavedCard(
    val id: String = "",
    /** The token that uniquely identifies this card. */
    val cardToken: String = "",
    /** The masked PAN. */
    val maskedPan: String = "",
    /** The card holder's name. */
    val cardHolderName: String = "",
    /** The type of card. */
    val cardType: String = "",
    /** The expiry month. */
    val expiryMonth: Int = 0,
    /** The expiry year. */
    val expiryYear: Int = 0,
    /** Whether this card is currently active. */
    val isActive: Boolean = false,
    /** Whether this card is the default payment method for the profile. */
    val isDefault: Boolean = false,
    /** When this card record was created. */
    val createdAt: String? = null,
    /** When this card record was last updated. */
    val updatedAt: String? = null
)
