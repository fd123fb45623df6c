/*
 * Produces random identifiers: uppercase-alphanumeric strings of any length (18 characters for
 * salts), 10-character keys drawn from a 64-symbol set, and standard UUID strings. Each call
 * creates a fresh java.util.Random.
 */
package app.screen

import java.util.Random
import java.util.UUID

/**
 * Random ID utilities for SDK identifiers.
 */
object IdGenerator {

    @JvmStatic
    fun randomSalt(): String = randomAlphanumeric(18)

    fun randomUuid(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun randomAlphanumeric(count: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
        val sb = StringBuilder()
        val r = Random()
        // nextFloat lies in [0, 1), so scaling by the 36-character alphabet and truncating gives
        // indices 0 to 35. A count of zero or less returns an empty string.
        while (sb.length < count) sb.append(chars[(r.nextFloat() * chars.length).toInt()])
        return sb.toString()
    }

    fun randomShortKey(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz"
        val sb = StringBuilder()
        val r = Random()
        while (sb.length < 10) sb.append(chars[(r.nextFloat() * chars.length).toInt()])
        return sb.toString()
    }
}
