/*
 * Describes the paying device to the card calls: its SDK fingerprint, the WebView's user agent
 * that runs 3-D Secure, its language and its screen size in pixels.
 */
package com.solreza.sdk.models

data class DeviceInformationPayload(
    val deviceFingerprint: String,
    val userAgent: String,
    val language: String,
    val screenWidth: Int,
    val screenHeight: Int
)
