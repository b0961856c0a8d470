package net.fenmeno.zappy.check

/** Summarises the last week of battery drain. */
object WeeklySummary {

    data class Week(val drainPerDay: Double, val charges: Int, val lowest: Int, val days: Double)

    /**
     * Rough week stats from (timestamp in ms, level) readings, or null if there are fewer
     * than two readings in the last week or they span less than 12 hours.
     */
    fun compute(readings: List<Pair<Long, Int>>, nowMs: Long): Week? {
        /**
         * Seven days back from nowMs; readings later than nowMs are dropped too, since the range
         * is inclusive on both ends.
         */
        val cutoff = nowMs - 7L * 24 * 60 * 60 * 1000
        val inWindow = readings
            .filter { it.first in cutoff..nowMs }
            .sortedBy { it.first }
        if (inWindow.size < 2) return null
        val spanMs = inWindow.last().first - inWindow.first().first
        if (spanMs < 12L * 60 * 60 * 1000) return null

        var drained = 0
        var charges = 0
        for (i in 1 until inWindow.size) {
            // Each step compares neighbours in time order, so the sort above is required for the
            // sign of delta to mean drain or charge.
            val delta = inWindow[i].second - inWindow[i - 1].second
            when {
                delta < 0 -> drained += -delta
                // A rise of 1 or 2 points counts as neither drain nor a charge, e.g. 50 to 52 is
                // ignored, 50 to 53 is one charge.
                delta > 2 -> charges++
            }
        }
        /**
         * Fractional days, e.g. 36 hours gives 1.5, so 30 points drained reports 20% a day.
         */
        val days = spanMs / 86_400_000.0
        return Week(
            drainPerDay = drained / days,
            charges = charges,
            lowest = inWindow.minOf { it.second },
            days = days
        )
    }

    /** A single summary line, or null if there is no week to describe. */
    fun text(week: Week?): String? {
        week ?: return null
        val perDay = Math.round(week.drainPerDay)
        val charges = when (week.charges) {
            0 -> "no charges"
            1 -> "1 charge"
            else -> "${week.charges} charges"
        }
        // A span of 6.5 days or more is called a full week; shorter spans round to whole days,
        // never below 1.
        val window = if (week.days >= 6.5) "This week"
        else {
            val d = maxOf(1L, Math.round(week.days))
            "Last $d day${if (d > 1) "s" else ""}"
        }
        return "$window: about $perDay% a day, $charges, lowest ${week.lowest}%"
    }
}
