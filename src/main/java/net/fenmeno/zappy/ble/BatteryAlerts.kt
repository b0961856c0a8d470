package net.fenmeno.zappy.ble

/**
 * Decides when to warn that the device is running low on battery.
 *
 * Feed it the battery level (0–100) each reading; it returns a threshold only when that reading is
 * the *first* to cross one of [thresholds] since the alert last re-armed. Staying below a threshold
 * does not re-fire. Charging back up by [rearmMargin] points above a threshold re-arms it, so a
 * fresh drain warns again.
 *
 * The already-fired thresholds can be read from [fired] and passed back in as [initiallyFired].
 */
class BatteryAlerts(
  private val thresholds: List<Int> = listOf(30, 15, 5),
  private val rearmMargin: Int = 10,
  initiallyFired: Set<Int> = emptySet(),
) {
  /**
   * Values not in thresholds are dropped, so stale saved state cannot block or fake an alert.
   */
  private val firedSet: MutableSet<Int> = initiallyFired.filterTo(mutableSetOf()) { it in thresholds }

  /** The thresholds that have already been fired (and not re-armed). */
  val fired: Set<Int> get() = firedSet.toSet()

  /**
   * Applies a new battery reading. Returns the threshold newly crossed (the lowest if several
   * crossed at once), or null. Out-of-range readings return null and leave state untouched.
   */
  fun onReading(percent: Int): Int? {
    if (percent !in 0..100) return null

    // Re-arm any threshold we've recharged back safely above (on or above the level + margin).
    firedSet.removeAll { percent >= it + rearmMargin }

    // Reading 10 with thresholds 30, 15, 5 crosses 30 and 15; 15 is returned.
    val crossed = thresholds.filter { percent <= it }
    if (crossed.isEmpty()) return null
    val lowest = crossed.min()
    // Only the lowest decides; if it has fired, higher ones just get marked.
    if (firedSet.contains(lowest)) {
      // This one was already shown; absorb the higher crossings silently.
      firedSet.addAll(crossed)
      return null
    }
    firedSet.addAll(crossed)
    return lowest
  }
}
