/*
 * The current moment as UTC ISO 8601 text with milliseconds, such as 2026-01-31T09:05:00.123Z,
 * used to stamp the payloads handed to the host.
 */
package com.solreza.sdk.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun iso8601Now(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())
