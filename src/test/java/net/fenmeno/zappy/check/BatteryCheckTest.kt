/*
 * Robolectric tests of BatteryCheck.run and its schedule, using a PavlokStandIn at level 80 and
 * helpers shared with ReminderStatusTest. withWorkManager installs a WorkManager that runs tasks
 * inline and reads time from the main looper's fake uptime, so idle can move scheduled work
 * forward by hours. waitFor then polls until the background work shows its result. The tests cover
 * a user check's saved state, the 3-hour worker, threshold alerts posted as notification 2 and
 * sent to an ntfy server, and the unreachable notification 3.
 */
package net.fenmeno.zappy.check

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.time.Duration
import net.fenmeno.zappy.data.AppDatabase
import net.fenmeno.zappy.data.BatteryRecord
import net.fenmeno.zappy.stubs.PavlokStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs [block] with a fresh WorkManager of this test's app that runs its tasks in place, on the main looper's fake clock. */
fun withWorkManager(app: android.content.Context, block: () -> Unit) {
    // The inline executors keep work on the calling thread. The clock adds
    // SystemClock.uptimeMillis, which Robolectric advances only while the looper idles, so idling
    // for 4 hours makes WorkManager see 4 hours pass.
    val cfg = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }
        .setClock { System.currentTimeMillis() + SystemClock.uptimeMillis() }.build()
    WorkManagerImpl.setDelegate(TestWorkManagerImpl(app, cfg, WorkManagerTaskExecutor(cfg.taskExecutor)))
    // The delegate is reset in finally, so a failing block does not leave the test WorkManager in
    // place for later tests.
    try { block() } finally { WorkManagerImpl.setDelegate(null) }
}

fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

/** Idles the main looper in short steps until [done], for at most 30 s, letting other threads go on. */
fun waitFor(done: () -> Boolean) {
    val end = System.nanoTime() + 30_000_000_000
    // Short idles with brief sleeps give threads off the looper time to finish. After 30 s it
    // returns without failing and leaves the caller's asserts to fail.
    while (!done() && System.nanoTime() < end) { idle(Duration.ofMillis(100)); Thread.sleep(5) }
}

/**
 * A missing notification gives null text, which the tests compare directly against null.
 */
fun Notification?.text() = this?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

@RunWith(RobolectricTestRunner::class)
class BatteryCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BatteryCheck.prefs(app)
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val nm = shadowOf(manager)
    private val dao = AppDatabase.getInstance(app).batteryDao()
    private val pavlok = PavlokStandIn("AA:BB:CC:00:00:01", level = 80, serial = "PVK-1")

    init {
        PavlokStandIn.bluetoothReady()
        // pruneBefore(Long.MAX_VALUE) deletes every stored reading.
        PavlokStandIn.drive { dao.pruneBefore(Long.MAX_VALUE) } // the database outlives each test
    }

    private fun check(user: Boolean) = PavlokStandIn.drive { BatteryCheck.run(app, user) }

    @Test fun userCheckSavesReadingAndHistory() {
        pavlok.advertise()
        // run returns the level it read. A user check also saves the address, serial, level and
        // success, clears checking, and adds one history row.
        assertEquals(80, check(true))
        assertEquals(pavlok.address, prefs.getString("address", null))
        assertEquals("PVK-1", prefs.getString("serial", null))
        assertEquals(80, prefs.getInt("lastLevel", 0))
        assertTrue(prefs.getBoolean("lastCheckOk", false))
        assertFalse(prefs.getBoolean("checking", true))
        assertEquals(listOf(80), PavlokStandIn.drive { dao.since(0) }.map { it.level })
    }

    @Test fun workEvery3HoursChecksInTheBackground() = withWorkManager(app) {
        prefs.edit().putString("address", pavlok.address).apply()
        BatteryCheck.schedule(app)
        // The first run comes after the 2-hour mark but by the 4-hour mark, so schedule does not
        // run a check at once.
        idle(Duration.ofHours(2))
        assertFalse(prefs.contains("lastLevel"))
        idle(Duration.ofHours(2))
        waitFor { nm.getNotification(StatusNotificationKt.STATUS_ID) != null }
        assertEquals(80, prefs.getInt("lastLevel", 0))
        assertTrue(nm.getNotification(StatusNotificationKt.STATUS_ID).text()!!.matches(Regex("Pavlok at 80%, checked at \\d\\d:\\d\\d")))
    }

    @Test fun alertsAt25AndAt10GoToNtfy() {
        val server = MockWebServer()
        repeat(2) { server.enqueue(MockResponse()) }
        // Example: 30% twelve hours before a 24% reading is a drain of 12 points a day, and 24 /
        // 12 gives the "about 2 days left" expected below.
        PavlokStandIn.drive { dao.insert(BatteryRecord(0, System.currentTimeMillis() - 12 * 3_600_000L, 30, false)) }
        prefs.edit().putString("address", pavlok.address).putString("ntfyUrl", server.url("/").toString())
            .putString("ntfyTopic", "t").putString("ntfyToken", "k").apply()
        // Levels 30 and 20 cross no new threshold and post nothing; 24 fires the 25 alert and 9
        // fires the 10 alert.
        val alerts = listOf(30, 24, 20, 9).map { level ->
            pavlok.level = level
            // Cancelling first means each read sees only the notification this check posted.
            manager.cancelAll()
            check(false)
            nm.getNotification(2).text()
        }
        assertEquals(listOf(null, "Pavlok battery at 24% (below 25%). Charge it soon. (about 2 days left at this rate.)",
            null, "Pavlok battery at 9%: charge it now. (less than a day left at this rate.)"), alerts)
        // Each alert goes to the topic path with a bearer token and the same text as its
        // notification; the 25 alert uses priority 4 and the 10 alert priority 5.
        listOf(alerts[1], alerts[3]).zip(listOf("4", "5")).forEach { (text, priority) ->
            val r = server.takeRequest()
            assertEquals("/t", r.path)
            assertEquals(priority, r.getHeader("Priority"))
            assertEquals("Bearer k", r.getHeader("Authorization"))
            assertEquals(text, r.body.readUtf8())
        }
        // Only the two alerts reach the server; the quiet checks send nothing.
        assertEquals(2, server.requestCount)
        server.shutdown()
    }

    @Test fun unreachableIsNotifiedOnceUntilAReading() {
        prefs.edit().putString("address", pavlok.address).apply()
        pavlok.inRange = false
        // Clears all notifications, runs a check, and returns notification 3's text, or null if
        // none was posted.
        fun unreachable(user: Boolean): String? { manager.cancelAll(); check(user); return nm.getNotification(3).text() }
        assertNull(unreachable(true))                    // a user check only shows it on the tile
        // Even a failed user check saves lastError, here the status 133 disconnect produced by the
        // out-of-range device.
        assertEquals("disconnected (status 133)", prefs.getString("lastError", null))
        assertTrue(unreachable(false)!!.endsWith("(disconnected (status 133)). Out of range or off?"))
        // A second unattended failure in a row posts nothing. The successful reading that follows
        // re-arms it, as the permission failure after it shows.
        assertNull(unreachable(false))
        pavlok.inRange = true
        assertEquals(80, check(false))
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        assertTrue(unreachable(false)!!.contains("Bluetooth permission was turned off"))
        assertEquals(80, prefs.getInt("lastLevel", 0))   // the last good reading stays
    }
}
