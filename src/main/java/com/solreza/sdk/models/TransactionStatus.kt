/*
 * Lists the states a transaction can report and sorts them into success, pending and
 * terminal-failure checks, with fromString mapping raw text onto an entry.
 */
package com.solreza.sdk.models

/**
 * Transaction status values
 */
enum class TransactionStatus(val value: String) {
    INITIATED("INITIATED"),
    PENDING("PENDING"),
    PROCESSING("PROCESSING"),
    SUCCESS("SUCCESS"),
    /**
     * Both SUCCESS and SUCCESSFUL count as success.
     */
    SUCCESSFUL("SUCCESSFUL"),
    FAILED("FAILED"),
    CANCELLED("CANCELLED"),
    EXPIRED("EXPIRED"),
    /**
     * UNKNOWN doubles as the fallback for unmatched text, and isPending counts it as in progress.
     */
    UNKNOWN("UNKNOWN");

    companion object {
        fun fromString(value: String): TransactionStatus {
            // Matching ignores case, so "pending" gives PENDING.
            return entries.find { it.value.equals(value, ignoreCase = true) } ?: UNKNOWN
        }
    }
    
    /**
     * Whether the status represents success
     */
    fun isSuccess(): Boolean = this == SUCCESS || this == SUCCESSFUL
    
    /**
     * Whether the status is pending/in-progress
     */
    fun isPending(): Boolean = this == INITIATED || this == PENDING || 
                              this == PROCESSING || this == UNKNOWN
    
    /**
     * Whether the status is a terminal failure state
     */
    fun isTerminal(): Boolean = this == FAILED || this == CANCELLED || this == EXPIRED
}
