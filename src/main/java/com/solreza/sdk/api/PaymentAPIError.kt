/*
 * Defines the error carried in failed Results. The status code marks the category, and the
 * factories attach fixed error codes. Every message passes through sanitizeErrorMessage before it
 * reaches Exception.
 */
package com.solreza.sdk.api

class PaymentAPIError(
    message: String,
    val statusCode: Int,
    val errorCode: String? = null,
    val details: Any? = null
) : Exception(sanitizeErrorMessage(message)) {

    override val message: String
        get() = super.message ?: "Something went wrong. Please try again."

    /**
     * decodingError also uses status 0, so it reports true here as well.
     */
    val isNetworkError: Boolean
        get() = statusCode == 0

    /**
     * This is true for status 408 from any source or for the TIMEOUT code.
     */
    val isTimeout: Boolean
        get() = statusCode == 408 || errorCode == "TIMEOUT"

    companion object {
        fun networkError(message: String = "Network error. Please check your connection."): PaymentAPIError {
            return PaymentAPIError(message, 0, "NETWORK_ERROR")
        }

        fun timeoutError(message: String = "Request timed out. Please try again."): PaymentAPIError {
            return PaymentAPIError(message, 408, "TIMEOUT")
        }

        fun serverError(message: String = "Server error. Please try again later."): PaymentAPIError {
            return PaymentAPIError(message, 500, "SERVER_ERROR")
        }

        fun validationError(message: String, details: Any? = null): PaymentAPIError {
            return PaymentAPIError(message, 400, "VALIDATION_ERROR", details)
        }

        fun unauthorized(message: String = "Invalid API key."): PaymentAPIError {
            return PaymentAPIError(message, 401, "UNAUTHORIZED")
        }

        fun decodingError(message: String = "Failed to parse server response."): PaymentAPIError {
            return PaymentAPIError(message, 0, "DECODING_ERROR")
        }
    }
}

// Strips URLs and path-like fragments so internal details don't reach the user
private fun sanitizeErrorMessage(message: String): String {
    var s = message
    s = s.replace(Regex("https?://[^\\s)\"',]+", RegexOption.IGNORE_CASE), "")
    s = s.replace(Regex("/[a-zA-Z0-9_.\\-/]+"), "").trim()
    // The timeout checks come first, so any message mentioning a timeout becomes the fixed timeout
    // text. Fewer than five remaining characters fall back to the generic text.
    return when {
        s.contains("timed out", ignoreCase = true) ->
            "Request timed out. Please try again."
        s.contains("timeout", ignoreCase = true) ->
            "Request timed out. Please try again."
        s.isBlank() || s.length < 5 ->
            "Something went wrong. Please try again."
        else -> {
            // This drops a colon left dangling by stripping. For example, "Error at /v1/pay:"
            // becomes "Error at :" and then "Error at".
            s = s.trimEnd(':')
            s = s.replace(Regex("\\s{2,}"), " ").trim()
            s
        }
    }
}
