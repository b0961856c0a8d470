package net.fenmeno.zappy.check

/** Days until the battery is empty at the current rate of drain. */
object DaysLeft {

    /**
     * Days to empty from (timestamp in ms, level) readings, using the drain since the last charge
     * (a rise of more than 2 points, as WeeklySummary counts one); null while there are fewer than
     * two readings since then or the level has not dropped.
     */
    fun estimate(points: List<Pair<Long, Int>>, nowMs: Long): Double? {
        val sorted = points.sortedBy { it.first }
        // The last rise of more than 2 points marks the latest charge, and the drain starts at
        // that reading, or at the first reading if there is none.
        val start = (1 until sorted.size).lastOrNull { sorted[it].second - sorted[it - 1].second > 2 } ?: 0
        val drain = sorted.drop(start)
        if (drain.size < 2) return null
        val dropped = drain.first().second - drain.last().second
        val spanDays = (drain.last().first - drain.first().first) / 86_400_000.0
        if (dropped <= 0 || spanDays <= 0) return null
        val sinceLast = (nowMs - drain.last().first) / 86_400_000.0
        // For example, 80% falling to 60% over 2 days is 10 a day; 60/10 = 6 days, minus 1 day
        // since that reading, gives 5.
        return (drain.last().second / (dropped / spanDays) - sinceLast).coerceAtLeast(0.0)
    }

    /** A short phrase such as "about 3 days left", or null for null. */
    fun text(days: Double?): String? {
        days ?: return null
        if (days < 1) return "less than a day left"
        val d = Math.round(days)
        return "about $d day${if (d > 1) "s" else ""} left"
    }
}
