/*
 * schedule reads the reminder settings from the prefs shared with BatteryCheck. When reminders are
 * off it cancels the unique work; otherwise it enqueues a daily request whose first run falls on
 * the next full remindHour. The worker reads only the saved lastLevel and remindBelow, and posts
 * notification 4 when the level is under the threshold.
 */
package net.fenmeno.zappy.check

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The daily charge reminder of the Settings tab: no Bluetooth, only the last reading. */
object ChargeReminder {

    private const val WORK_NAME = "zappy-charge-reminder"

    fun schedule(context: Context) {
        val p = BatteryCheck.prefs(context)
        val wm = WorkManager.getInstance(context)
        // remindOn defaults to false, so with no saved choice any earlier reminder is cancelled.
        if (!p.getBoolean("remindOn", false)) {
            wm.cancelUniqueWork(WORK_NAME)
            return
        }
        // First run at the next remindHour:00, then every day.
        val now = Calendar.getInstance()
        val at = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, p.getInt("remindHour", 22))
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // Example: at 22:30 with remindHour 22, today's 22:00 is not after now, so the first
            // run moves to tomorrow at 22:00, an initial delay of 23.5 hours; a call at exactly
            // 22:00:00.000 also moves a day.
            if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
        }
        val request = PeriodicWorkRequestBuilder<ChargeReminderWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(at.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .build()
        // CANCEL_AND_REENQUEUE replaces any earlier request, so a changed hour takes effect at the
        // next call.
        wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request)
    }
}

/** Notifies "charge it" when the last reading is below remindBelow. */
class ChargeReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val p = BatteryCheck.prefs(applicationContext)
        val below = p.getInt("remindBelow", 50)
        // With no saved reading there is nothing to compare, so nothing is posted.
        val level = if (p.contains("lastLevel")) p.getInt("lastLevel", 0) else null
        if (level != null && level < below)
            BatteryCheck.notify(applicationContext, 4, "Pavlok battery at $level% (below $below%): charge it.", false)
        return Result.success()
    }
}
