/*
 * Builds a UUID version 7 string from 48 bits of millisecond time, then version and variant bits,
 * then SecureRandom bits. The result is printed as lower-case hex in 8-4-4-4-12 groups.
 */
package com.solreza.sdk.utils

import java.security.SecureRandom

object DeviceFingerprint {

    /**
     * Generate a time-ordered, crypto-random UUID v7 string for device identification.
     */
    fun generate(): String {
        // Build UUID v7 from the current time and raw random bytes
        val timestamp = System.currentTimeMillis()
        val random = SecureRandom()
        val randomBytes = ByteArray(10)
        random.nextBytes(randomBytes)

        // Construct UUID v7 format: xxxxxxxx-xxxx-7xxx-yxxx-xxxxxxxxxxxx
        val bytes = ByteArray(16)

        // Time-based bits for uniqueness
        bytes[0] = ((timestamp shr 40) and 0xFF).toByte()
        // Bytes 0–5 hold the timestamp big-endian, so later identifiers sort after earlier ones as
        // strings.
        bytes[1] = ((timestamp shr 32) and 0xFF).toByte()
        bytes[2] = ((timestamp shr 24) and 0xFF).toByte()
        bytes[3] = ((timestamp shr 16) and 0xFF).toByte()
        bytes[4] = ((timestamp shr 8) and 0xFF).toByte()
        bytes[5] = (timestamp and 0xFF).toByte()

        // Version 7 — byte 6
        bytes[6] = (0x70 or (randomBytes[0].toInt() and 0x0F)).toByte()
        bytes[7] = randomBytes[1]

        // Variant — byte 8
        bytes[8] = (0x80 or (randomBytes[2].toInt() and 0x3F)).toByte()
        // Random bytes for remaining positions
        for (i in 3..9) {
            bytes[i + 6] = randomBytes[i]
        }

        // %02x prints each signed byte as two unsigned hex digits, so the 16 bytes always yield
        // the 32 characters the substrings expect.
        val hex = bytes.joinToString("") { "%02x".format(it) }
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 32)}"
    }
}
