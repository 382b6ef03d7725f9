/*
 * The customer's identity and address sent with a new transaction; PaymentConfig's
 * buildCustomerDetails fills every field, falling back to fixed values where the config has none.
 */
package com.solreza.sdk.models

data class CustomerDetails(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phone: String,
    val address: String,
    val addressOne: String,
    val postalCode: String,
    val locality: String,
    val administrativeArea: String,
    val country: String,
    val customerID: String
)
