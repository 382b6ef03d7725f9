package com.solreza.sdk.models

/**
 * Result of processing a card transaction (initial charge response).
 */
data class ProcessCardResponse(
    /** The unique identifier for this transaction. */
    val transactionId: String? = null,
    /** The client reference for this transaction. */
    val clientReference: String? = null,
    /** The transaction amount. */
    val amount: Double? = null,
    /** The transaction currency. */
    val currency: String? = null,
    /** The transaction status. */
    val status: String? = null,
    /** Current payment stage. */
    val stage: CardPaymentStage? = null,
    /** Human-readable message associated with the transaction. */
    val message: String? = null,
    /** Card token for the captured card. */
    val cardToken: String? = null,
    /** Masked PAN of the captured card. */
    val cardMaskedNumber: String? = null,
    /** Indicates whether 3DS authentication is required. */
    val authenticationRequired: Boolean? = null,
    /** The embeddable content for 3DS authentication if required. */
    val embedable: EmbeddableContent? = null
)
