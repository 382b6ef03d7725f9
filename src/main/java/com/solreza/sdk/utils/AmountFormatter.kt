/*
 * Turns a Double amount into display text with the currency's symbol in front: format always gives
 * two decimals with grouping separators, and formatCompact shortens thousands and millions to one
 * decimal with a K or M suffix.
 */
package com.solreza.sdk.utils

import com.solreza.sdk.models.Currency
import java.text.DecimalFormat

object AmountFormatter {

    /**
     * Format an amount with currency symbol and thousand separators.
     */
    fun format(amount: Double, currency: Currency): String {
        val symbol = currencySymbol(currency)
        val formatter = DecimalFormat("#,##0.00")
        return "$symbol${formatter.format(amount)}"
    }

    fun currencySymbol(currency: Currency): String = when (currency) {
        Currency.NGN -> "\u20A6"
        Currency.USD -> "$"
    }

    /**
     * Compact format for large numbers.
     */
    fun formatCompact(amount: Double, currency: Currency): String {
        val symbol = currencySymbol(currency)
        return when {
            // Example: 1,500,000 becomes the symbol plus 1.5M, and 2,500 becomes 2.5K. Anything
            // under 1,000, negatives included, goes through format instead.
            amount >= 1_000_000 -> "$symbol${String.format("%.1fM", amount / 1_000_000)}"
            amount >= 1_000 -> "$symbol${String.format("%.1fK", amount / 1_000)}"
            else -> format(amount, currency)
        }
    }
}
