package net.fenmeno.zappy.check

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Re-posts the status notification after boot, after an app update, and when the app's
 * repost broadcast arrives.
 */
class StatusReceiver : BroadcastReceiver() {

    /**
     * Any other action is ignored, so the receiver does nothing for broadcasts it is not listed
     * for here.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            StatusNotificationKt.ACTION_REPOST,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> StatusNotification.post(ctx)
        }
    }
}
