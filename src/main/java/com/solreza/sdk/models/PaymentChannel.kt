/*
 * Lists the payment channels, each with the lowercase code it carries, a long name for UI and a
 * short name for tabs. fromAPICode maps incoming codes, including several aliases, back to a
 * channel.
 */
package com.solreza.sdk.models

/**
 * Payment channel options available in the SDK.
 */
enum class PaymentChannel(val code: String) {
    /** Credit/Debit card payment */
    CARD("card"),

    /** USSD code display payment */
    USSD("ussd"),

    /** Bank transfer payment */
    TRANSFER("transfer"),

    /** PayAttitude USSD push payment */
    PAYATTITUDE("payattitude"),

    /** MoniFlow payment */
    MONIFLOW("moni_flow"),

    /** Tap to Pay (NFC) */
    TAP_TO_PAY("tap_to_pay");

    /**
     * Display name for UI.
     */
    val displayName: String
        get() = when (this) {
            // Because this when has no else branch, adding a channel will not compile until it
            // gets a name here and in shortName.
            CARD -> "Card"
            USSD -> "USSD Payment"
            TRANSFER -> "Bank Transfer"
            PAYATTITUDE -> "Push USSD Payment"
            MONIFLOW -> "MoniFlow"
            TAP_TO_PAY -> "Tap To Pay"
        }

    /**
     * Short display name for tabs.
     */
    val shortName: String
        get() = when (this) {
            CARD -> "Card"
            USSD -> "USSD"
            TRANSFER -> "Bank"
            PAYATTITUDE -> "Push"
            MONIFLOW -> "MoniFlow"
            TAP_TO_PAY -> "NFC"
        }

    companion object {
        /**
         * Gets PaymentChannel from an API channel code (case-insensitive).
         */
        fun fromAPICode(code: String): PaymentChannel? {
            // Lowercasing first lets "CARD" and "Card" match too. Every channel's own code is
            // listed, so code always maps back to its channel. Unknown codes return null.
            return when (code.lowercase()) {
                "card" -> CARD
                "ussd", "ussd_code" -> USSD
                "transfer", "bank_transfer" -> TRANSFER
                "payattitude", "ussd_push", "pay_attitude" -> PAYATTITUDE
                "moniflow", "moni_flow", "marketplace", "netapps_marketplace" -> MONIFLOW
                "tap_to_pay", "nfc", "tap" -> TAP_TO_PAY
                else -> null
            }
        }
    }
}
