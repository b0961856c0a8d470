/*
 * Runs an unattended battery check, then reposts the status notification from the saved result;
 * the work reports success whatever BatteryCheck.run returns.
 */
package net.fenmeno.zappy.check

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The 3-hour background check that BatteryCheck.schedule enqueues. */
class BatteryCheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        BatteryCheck.run(applicationContext, userInitiated = false)
        StatusNotification.post(applicationContext)
        return Result.success()
    }
}
