package net.fenmeno.zappy.ui

/** Live state of the background check, for the UI. */
data class CheckStatus(
    val setUp: Boolean = false,          // has a MAC been bound yet
    val checking: Boolean = false,
    val lastCheckAt: Long = 0L,          // epoch ms
    val lastCheckOk: Boolean = false,    // did the last attempt obtain a level
    val lastLevel: Int? = null,
    val lastReadingAt: Long = 0L,
    val lastError: String? = null,
    val deviceName: String? = null,
    /** MAC seen on the device's advert before it's bound; null if not nearby. */
    val candidate: String? = null,
    val candidateName: String? = null,
    /** Projected days left, or null until computable. */
    val daysLeft: Double? = null,
) {
    // Next check is due three hours after the last one.
    val nextCheckAt: Long
        get() = if (lastCheckAt > 0) lastCheckAt + 10_800_000L else 0L
}
