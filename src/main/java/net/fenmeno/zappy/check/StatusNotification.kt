/*
 * Builds the ongoing status notification from the check results BatteryCheck keeps in its prefs,
 * and posts it under STATUS_ID so each post replaces the last. The text shows the level and check
 * time after a successful check, else the saved error, else a setup hint. Tapping it opens
 * MainActivity, and dismissing it fires a broadcast to StatusReceiver. canShow combines the
 * app-wide notification switch with the runtime POST_NOTIFICATIONS grant, which applies from
 * Android 13.
 */
package net.fenmeno.zappy.check

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import net.fenmeno.zappy.R
import net.fenmeno.zappy.ui.MainActivity

/** The status entry in the bar: the state of the last check. */
object StatusNotification {

    fun post(context: Context) {
        val p = BatteryCheck.prefs(context)
        // A stored level alone is not enough: lastCheckOk must also be true, so a failed check
        // after an earlier success shows the error instead. daysLeft is optional and, when
        // present, appends text such as " · about 3 days left".
        val text = if (p.getBoolean("lastCheckOk", false) && p.contains("lastLevel")) {
            val days = DaysLeft.text(if (p.contains("daysLeft")) p.getFloat("daysLeft", 0f).toDouble() else null)
            "Pavlok at ${p.getInt("lastLevel", 0)}%, checked at ${BatteryCheck.hhmm(p.getLong("lastCheckAt", 0L))}" +
                (days?.let { " · $it" } ?: "")
        } else p.getString("lastError", null)?.let { "Last check failed: $it" }
            ?: "Not set up yet: open Zappy and tap Connect"
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // Creating the channel on every post does not reset the user's settings for an existing
        // channel; IMPORTANCE_LOW shows it without sound.
        nm.createNotificationChannel(
            NotificationChannel(StatusNotificationKt.STATUS_CHANNEL, "Battery status", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        // Swiping it away sends the repost broadcast, which brings it back.
        val repost = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, StatusReceiver::class.java).setAction(StatusNotificationKt.ACTION_REPOST),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing keeps the entry in the bar, and setOnlyAlertOnce keeps each repost under the
        // same id from alerting again.
        val n = NotificationCompat.Builder(context, StatusNotificationKt.STATUS_CHANNEL)
            .setContentTitle("Zappy")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_zappy)
            .setContentIntent(open)
            .setDeleteIntent(repost)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        nm.notify(StatusNotificationKt.STATUS_ID, n)
    }

    /** Whether the app's notifications can show. */
    fun canShow(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
}
