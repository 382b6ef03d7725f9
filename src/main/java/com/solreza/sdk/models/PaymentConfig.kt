/*
 * Holds the settings for one payment session, with required customer and payment fields plus
 * mutable optional ones that have defaults. Its one method, buildCustomerDetails, turns these
 * fields into the CustomerDetails record: it splits the full name and fills any unset location or
 * ID fields with fallbacks.
 */
package com.solreza.sdk.models

/**
 * Payment configuration for initializing a payment session
 * @property publicKey Your public key (required)
 * @property amount Payment amount (required)
 * @property currency Payment currency
 * @property email Customer's email address (required)
 * @property fullName Customer's full name (required) - used for first/last name splitting
 * @property address1 Customer's address line 1 (optional)
 * @property address2 Customer's address line 2 (optional)
 * @property phoneNumber Customer's phone number (required)
 * @property narration Payment description/narration (required)
 * @property paymentChannels Supported payment channels (required)
 * @property defaultChannel Default payment channel to use (required)
 * @property metadata Custom metadata to attach to payment
 */
data class PaymentConfig(
    val publicKey: String,
    val amount: Int,
    val currency: Currency,
    val email: String,
    val fullName: String,
    val address1: String = "",
    val address2: String = "",
    val phoneNumber: String,
    val narration: String,
    val paymentChannels: List<PaymentChannel>,
    val defaultChannel: PaymentChannel,
    val metadata: Map<String, Any> = emptyMap(),
    val city: String = "",

    // Optional fields with defaults
    var transactionRef: String? = null,
    var productName: String? = null,
    var cardHolderName: String? = null,
    var customerId: String? = null,
    var postalCode: String? = null,
    var locality: String? = null,
    var administrativeArea: String? = null,
    var chargeAllocation: ChargeAllocation = ChargeAllocation.CUSTOMER,
    var businessName: String? = null,
    var logoURL: String? = null,
    var enableSaveCard: Boolean = false,
    var showTransactionSummary: Boolean = true,
    var isTest: Boolean = false,
    var debugMode: Boolean = false
) {

    /**
     * Build CustomerDetails from the provided configuration
     */
    internal fun buildCustomerDetails(): CustomerDetails {
        // The name is split at the first space only, so every later word stays in the last name:
        // "Ada King Byron" gives ["Ada", "King Byron"], and a leading space gives an empty first
        // name.
        val nameParts = fullName.split(" ", limit = 2)
        val firstName = nameParts.getOrNull(0) ?: fullName
        // A name with no space, such as "Ada", gives a one-element list, so the last name becomes
        // empty.
        val lastName = nameParts.getOrNull(1) ?: ""

        // Unset postalCode, locality and administrativeArea get fixed default values, and
        // customerID falls back to the email. address1 maps to address, address2 to addressOne,
        // and city to country.
        return CustomerDetails(
            firstName = firstName,
            lastName = lastName,
            email = email,
            phone = phoneNumber,
            address = address1,
            addressOne = address2,
            postalCode = postalCode ?: "100248",
            locality = locality ?: "NG",
            administrativeArea = administrativeArea ?: "Lagos",
            country = city,
            customerID = customerId ?: email
        )
    }
}
