package net.fenmeno.zappy.check

import net.fenmeno.zappy.ble.BatteryAlerts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    private val h = 3_600_000L
    private val now = 1_700_000_000_000L

    @Test fun weeklySummaryOfAWeek() {
        // 80 -> 50 over 3 days, charged to 100, down to 40 by the end of the week.
        val r = listOf(0L to 80, 72L to 50, 73L to 100, 168L to 40).map { (t, l) -> now - (168 - t) * h to l }
        val w = WeeklySummary.compute(r, now)!!
        assertEquals(1, w.charges)
        assertEquals(40, w.lowest)
        // Drops of 30 and 60 make 90 points over 7 days, 12.9 a day, shown as 13.
        assertEquals("This week: about 13% a day, 1 charge, lowest 40%", WeeklySummary.text(w))
        // Only the readings at hour 72 and hour 73 remain, one hour apart.
        assertNull(WeeklySummary.compute(r.subList(1, 3), now)) // spans less than 12 hours
    }

    @Test fun daysLeftOnlyFromTheCurrentDrain() {
        assertNull(DaysLeft.estimate(emptyList(), now))
        assertNull(DaysLeft.estimate(listOf(now to 50), now))
        assertNull(DaysLeft.estimate(listOf(now - 6 * h to 50, now to 50), now)) // no drain
        assertNull(DaysLeft.estimate(listOf(now - 6 * h to 40, now to 90), now)) // just charged
        assertNull(DaysLeft.text(null))
        // 10 points a day since the charge, 60 left: 6 days; the drain before the charge is ignored.
        val pts = listOf(now - 72 * h to 90, now - 49 * h to 5, now - 48 * h to 80, now to 60)
        // From 80 at 48 h ago to 60 now is 20 points in 2 days.
        assertEquals(6.0, DaysLeft.estimate(pts, now)!!, 1e-9)
        assertEquals("about 6 days left", DaysLeft.text(6.0))
        assertEquals("less than a day left", DaysLeft.text(0.5))
    }

    @Test fun alertsRearmOnlyAfterChargingPastTheMargin() {
        // Thresholds 25 and 10, a re-arm margin of 10, and the set saved as fired; 99 is no
        // threshold.
        val a = BatteryAlerts(listOf(25, 10), 10, setOf(25, 99))
        assertEquals(setOf(25), a.fired)       // unknown saved thresholds dropped
        // 25 is already fired, so crossing it again gives nothing.
        assertNull(a.onReading(24))
        // Only 10 is returned; 25 was fired before.
        assertEquals(10, a.onReading(5))
        assertNull(a.onReading(34))            // 25 + 10 not reached: 25 stays fired
        assertNull(a.onReading(24))
        assertNull(a.onReading(35))            // re-armed
        assertEquals(25, a.onReading(24))
    }
}
