package net.fenmeno.zappy.ble

/**
 * Reconnect backoff policy.
 *
 * Delays are exponential starting at baseMs, doubling on each attempt, capped at maxDelayMs.
 */
class ReconnectPolicy(
    private val baseMs: Long = 5_000L,
    private val maxDelayMs: Long = 60_000L,
    val maxAttempts: Int = 12
) {
    /**
     * Returns the delay in ms before reconnect attempt [attemptNumber] (1-based)
     * e.g. 1→5s, 2→10s, 3→20s, 4→40s, 5→60s, 6+→60s
     * Returns null if the attempt number is outside 1..maxAttempts.
     */
    fun delayFor(attemptNumber: Int): Long? {
        // Attempt 0, negatives and anything past maxAttempts yield null, which means stop
        // retrying.
        if (attemptNumber < 1 || attemptNumber > maxAttempts) return null
        // Capping the shift at 20 keeps baseMs shl exponent from overflowing a Long for large
        // attempt numbers before the max cap applies.
        val exponent = (attemptNumber - 1).coerceAtMost(20)
        return (baseMs shl exponent).coerceAtMost(maxDelayMs)
    }
}
