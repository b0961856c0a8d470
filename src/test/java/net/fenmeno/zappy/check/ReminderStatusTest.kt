/*
 * Tests the daily charge reminder through a test WorkManager, and the reposting of the status
 * notification after boot and after it is dismissed. The reminder test advances WorkManager by
 * idling the looper a day at a time, and shows that turning remindOn off cancels the unique work.
 */
package net.fenmeno.zappy.check

import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderStatusTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = BatteryCheck.prefs(app)
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val nm = shadowOf(manager)

    @Test fun dailyReminderOnlyBelowTheThreshold() = withWorkManager(app) {
        prefs.edit().putBoolean("remindOn", true).putInt("remindHour", 21).putInt("remindBelow", 50)
            .putInt("lastLevel", 40).apply()
        ChargeReminder.schedule(app)
        // One day of idling always covers the first run at 21:00, since ChargeReminder's initial
        // delay is at most 24 hours.
        idle(java.time.Duration.ofDays(1))
        assertEquals("Pavlok battery at 40% (below 50%): charge it.", nm.getNotification(4).text())
        manager.cancelAll()
        prefs.edit().putInt("lastLevel", 60).apply()
        // The next day's run sees 60%, which is not below 50, and posts nothing.
        idle(java.time.Duration.ofDays(1))
        assertNull(nm.getNotification(4))
        prefs.edit().putBoolean("remindOn", false).apply()
        ChargeReminder.schedule(app)
        // The unique name matches ChargeReminder's WORK_NAME, so this finds its single request,
        // now cancelled.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zappy-charge-reminder").get()
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
    }

    @Test fun statusIsRepostedAfterBootAndWhenSwipedAway() {
        // The boot broadcast leads to a status post, and with nothing saved its text is the setup
        // hint.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val n = nm.getNotification(StatusNotificationKt.STATUS_ID)
        assertEquals("Not set up yet: open Zappy and tap Connect", n.text())
        prefs.edit().putString("lastError", "Bluetooth is off").apply()
        manager.cancelAll()
        // Firing the delete intent, as a swipe would, reposts the status with the newly saved
        // lastError.
        n.deleteIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Last check failed: Bluetooth is off", nm.getNotification(StatusNotificationKt.STATUS_ID).text())
    }
}
