/*
 * Maps expiration months between their JSON names, set via SerializedName, and calendar numbers 1
 * to 12.
 */
package com.solreza.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * value repeats each constant's serialized name; number is the 1-based month.
 */
enum class ExpirationMonth(val value: String, val number: Int) {
    @SerializedName("JANUARY") JANUARY("JANUARY", 1),
    @SerializedName("FEBRUARY") FEBRUARY("FEBRUARY", 2),
    @SerializedName("MARCH") MARCH("MARCH", 3),
    @SerializedName("APRIL") APRIL("APRIL", 4),
    @SerializedName("MAY") MAY("MAY", 5),
    @SerializedName("JUNE") JUNE("JUNE", 6),
    @SerializedName("JULY") JULY("JULY", 7),
    @SerializedName("AUGUST") AUGUST("AUGUST", 8),
    @SerializedName("SEPTEMBER") SEPTEMBER("SEPTEMBER", 9),
    @SerializedName("OCTOBER") OCTOBER("OCTOBER", 10),
    @SerializedName("NOVEMBER") NOVEMBER("NOVEMBER", 11),
    @SerializedName("DECEMBER") DECEMBER("DECEMBER", 12);

    companion object {
        /**
         * Linear search by number: from(3) gives MARCH, while 0 or 13 gives null rather than
         * throwing.
         */
        fun from(month: Int): ExpirationMonth? = entries.find { it.number == month }
    }
}
