/*
 * Holds a timeout in milliseconds; distantFuture divides by 1000 first so the multiplication
 * cannot overflow.
 */
package com.altero.pugpigbolt.net

/**
 * How long a download waits for the network before a stale cached copy is served.
 */
class Timeout(seconds: Long) {
    val millis: Long = seconds * 1000

    companion object {
        /** No timeout: compared by identity, its millis are never used. */
        @JvmField
        val distantFuture = Timeout(Long.MAX_VALUE / 1000)
    }
}
