/*
 * Plain JUnit tests of CardBrandDetector with no Android runtime. One test checks detect on
 * prefixes at the edges of each brand's range. The other checks that isValid needs both the
 * brand's allowed length and a Luhn pass, with one brand that skips Luhn.
 */
package com.solreza.sdk

import com.solreza.sdk.utils.CardBrand
import com.solreza.sdk.utils.CardBrandDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CardBrandDetectorTest {

    @Test
    fun detectsBrandsAtTheEdgesOfTheirRanges() {
        // Each entry sits beside a range boundary. For example, "506198" still detects a brand
        // while "506199" gives UNKNOWN, and prefixes as short as "506" or "22" stay UNKNOWN.
        // Spaced input and the empty string are covered too.
        val cases = mapOf(
            "506099" to CardBrand.VERVE, "506198" to CardBrand.VERVE, "506199" to CardBrand.UNKNOWN,
            "650002" to CardBrand.VERVE, "650027" to CardBrand.VERVE, "650028" to CardBrand.DISCOVER,
            "5061" to CardBrand.VERVE, "6500" to CardBrand.VERVE, "506" to CardBrand.UNKNOWN,
            "2221" to CardBrand.MASTERCARD, "2720" to CardBrand.MASTERCARD, "2721" to CardBrand.UNKNOWN, "22" to CardBrand.UNKNOWN,
            "51" to CardBrand.MASTERCARD, "56" to CardBrand.UNKNOWN, "34" to CardBrand.AMERICAN_EXPRESS, "37" to CardBrand.AMERICAN_EXPRESS,
            "6011" to CardBrand.DISCOVER, "644" to CardBrand.DISCOVER, "649" to CardBrand.DISCOVER, "643" to CardBrand.UNKNOWN,
            "62" to CardBrand.UNIONPAY, "4111 1111" to CardBrand.VISA, "" to CardBrand.UNKNOWN
        )
        // The digits are passed as the assertion message, so a failure names its case.
        cases.forEach { (digits, brand) -> assertEquals(digits, brand, CardBrandDetector.detect(digits)) }
    }

    @Test
    fun validityNeedsTheBrandsLengthAndLuhnExceptForUnionPay() {
        assertTrue(CardBrandDetector.isValid("4111 1111 1111 1111"))
        assertFalse("Luhn", CardBrandDetector.isValid("4111111111111112"))
        assertFalse("Visa is never 15 long", CardBrandDetector.isValid("411111111111116"))
        assertTrue(CardBrandDetector.isValid("378282246310005"))
        assertTrue("Verve at 19", CardBrandDetector.isValid("5060990580000217499"))
        assertTrue("UnionPay skips Luhn", CardBrandDetector.isValid("6200000000000001"))
        // luhnCheck is called directly, apart from isValid's brand-length rule. These two checks
        // show it rejects a 12-digit number and any input containing dashes.
        assertFalse("too short for Luhn", CardBrandDetector.luhnCheck("400000000002"))
        assertFalse("digits only", CardBrandDetector.luhnCheck("4111-1111-1111-1111"))
    }
}
