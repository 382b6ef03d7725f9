/*
 * Classifies a card number by its leading digits and validates it. isValid strips spaces and asks
 * detect for a brand. It then checks the length against that brand's validLengths and runs
 * luhnCheck for every brand except UNIONPAY. detect also accepts partial input, so it can name a
 * brand before the number is complete.
 */
package com.solreza.sdk.utils

/**
 * Card brand detection from the leading digits of a card number.
 */
object CardBrandDetector {

    fun detect(cardNumber: String): CardBrand {
        val v = cardNumber.replace(" ", "")
        if (v.isEmpty()) return CardBrand.UNKNOWN

        // Verve (PAN range 506099-506198, 650002-650027) — check 6-digit prefix
        if (v.length >= 6) {
            val six = v.take(6).toIntOrNull()
            if (six != null && (six in 506099..506198 || six in 650002..650027)) {
                return CardBrand.VERVE
            }
        } else if (v.length >= 4) {
            val four = v.take(4)
            // With only four or five digits, a prefix of 5060, 5061 or 6500 counts as Verve early.
            // Once six digits exist, the numeric ranges above decide instead.
            if (four >= "5060" && four <= "5061") return CardBrand.VERVE
            if (four == "6500") return CardBrand.VERVE
        }

        val firstDigit = v[0]
        val firstTwo = if (v.length >= 2) v.take(2) else ""
        val firstFour = if (v.length >= 4) v.take(4) else ""

        // American Express: starts with 34 or 37
        if (firstTwo == "34" || firstTwo == "37") return CardBrand.AMERICAN_EXPRESS
        // Visa: starts with 4
        if (firstDigit == '4') return CardBrand.VISA
        // Mastercard: 51-55 or 2221-2720
        val pre2 = firstTwo.toIntOrNull()
        if (pre2 != null && pre2 in 51..55) return CardBrand.MASTERCARD
        // The 2221 to 2720 range needs four digits, so two- or three-digit input starting with 2
        // ends as UNKNOWN.
        if (v.length >= 4) {
            val pre4 = firstFour.toIntOrNull()
            if (pre4 != null && pre4 in 2221..2720) return CardBrand.MASTERCARD
        }
        // Discover: starts with 6011, 644-649, or 65
        if (firstFour == "6011") return CardBrand.DISCOVER
        if (v.length >= 3) {
            val pre3 = v.take(3).toIntOrNull()
            if (pre3 != null && pre3 in 644..649) return CardBrand.DISCOVER
        }
        if (firstTwo == "65") return CardBrand.DISCOVER
        // UnionPay: starts with 62
        if (firstTwo == "62") return CardBrand.UNIONPAY

        return CardBrand.UNKNOWN
    }

    /** Luhn algorithm check. UnionPay cards may fail this — caller should bypass. */
    fun luhnCheck(cardNumber: String): Boolean {
        val v = cardNumber.replace(" ", "")
        // Fewer than 13 characters, or any non-digit, fails before any summing.
        if (v.length < 13) return false
        if (!v.all { it.isDigit() }) return false
        var sum = 0
        var double = false
        // Walks from the rightmost digit, doubling every second one, and a doubled value over 9
        // loses 9 (7 → 14 → 5). For 4111111111111111 the sum is 30, so it passes.
        for (i in v.length - 1 downTo 0) {
            var digit = v[i].digitToInt()
            if (double) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
            double = !double
        }
        return sum % 10 == 0
    }

    /** True when the card matches a known brand's length and (if not UnionPay) passes Luhn. */
    fun isValid(cardNumber: String): Boolean {
        val v = cardNumber.replace(" ", "")
        val brand = detect(v)
        if (!brand.validLengths.contains(v.length)) return false
        if (brand == CardBrand.UNIONPAY) return true
        return luhnCheck(v)
    }
}
