/*
 * Pins the output of the amount formatter and the fingerprint generator: symbol, thousands
 * grouping and two decimals, K and M suffixes for larger amounts, and version 7 UUIDs that sort by
 * creation time.
 */
package com.solreza.sdk

import com.solreza.sdk.models.Currency
import com.solreza.sdk.utils.AmountFormatter
import com.solreza.sdk.utils.DeviceFingerprint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest {

    @Test
    fun amountsShowTheirSymbolGroupingAndCompactSuffixes() {
        assertEquals("₦1,234,567.80", AmountFormatter.format(1234567.8, Currency.NGN))
        assertEquals("$0.50", AmountFormatter.format(0.5, Currency.USD))
        assertEquals("₦999.00", AmountFormatter.formatCompact(999.0, Currency.NGN))
        assertEquals("₦2.5K", AmountFormatter.formatCompact(2500.0, Currency.NGN))
        assertEquals("$1.5M", AmountFormatter.formatCompact(1_500_000.0, Currency.USD))
    }

    @Test
    fun fingerprintsAreTimeOrderedVersion7Uuids() {
        val first = DeviceFingerprint.generate()
        // The pause puts the two fingerprints in different milliseconds, so their leading
        // timestamp digits differ and plain string comparison can order them.
        Thread.sleep(2)
        val second = DeviceFingerprint.generate()
        // The 7 marks the UUID version, and 8, 9, a or b starts the variant field.
        val uuid7 = Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        assertTrue(first, first.matches(uuid7))
        assertTrue("later sorts after earlier", second > first)
    }
}
