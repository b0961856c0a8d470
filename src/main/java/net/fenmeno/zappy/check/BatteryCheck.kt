/*
 * Runs one Bluetooth battery read under a mutex. It saves the outcome in the zappy.alerts
 * preferences, adds it to the battery history and recomputes a days-to-empty estimate from the
 * last week of records. It then posts a local notification and an optional push message. run is
 * the single path: it flags the check as running and passes readOnce the saved address, the live
 * ignore list and the pinned serial. Afterwards it records the address, serial and candidate.
 * schedule, ignoreFor24h and useCandidate edit the same preferences that run reads, so their keys
 * must stay in step.
 */
package net.fenmeno.zappy.check

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.sync.withLock
import net.fenmeno.zappy.R
import net.fenmeno.zappy.ble.BatteryAlerts
import net.fenmeno.zappy.ble.OneShotReader
import net.fenmeno.zappy.ntfy.NtfyClient
import net.fenmeno.zappy.ntfy.NtfyConfig
import net.fenmeno.zappy.ui.MainActivity
import java.util.concurrent.TimeUnit

/**
 * One battery read plus its consequences: history, the days-left
 * estimate, and the notifications. Both the 3-hour WorkManager job and
 * a user-started check end up here, so there's exactly one policy
 * for saving readings and firing alerts.
 */
object BatteryCheck {

    // Posts on the battery alert channel.
    fun notify(context: Context, id: Int, text: String, urgent: Boolean) {
        // The channel is created again before every post. Recreating an existing channel id keeps
        // the user's settings for it.
        val nm = context.getSystemService(NotificationManager::class.java)!!
        val ch = NotificationChannel(
            "zappy_battery",
            "Battery Alerts",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { enableVibration(true) }
        nm.createNotificationChannel(ch)
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE stops the receiver from
        // changing the wrapped intent.
        val intent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(context, "zappy_battery")
            .setContentTitle("Zappy")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_zappy)
            .setContentIntent(intent)
            .setPriority(
                if (urgent) NotificationCompat.PRIORITY_MAX
                else NotificationCompat.PRIORITY_HIGH
            )
            .setAutoCancel(true)
            .build()
        // Posting can throw when notifications are not allowed. The exception is caught so that a
        // check still finishes and saves its reading.
        try {
            nm.notify(id, n)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS denied.
            Log.w("ZappyCheck", "notifications not allowed")
        }
    }

    /** Serializes checks from the app and the worker. */
    private val lock = kotlinx.coroutines.sync.Mutex()

    /** Forwards the message to ntfy when a server is set. */
    private suspend fun ntfy(context: Context, title: String, text: String, priority: Int, tags: String) {
        val p = prefs(context)
        val url = p.getString("ntfyUrl", "")!!.trim()
        // A blank server URL turns forwarding off.
        if (url.isEmpty()) return
        // The topic falls back to "purr" when it is missing or blank. A blank token becomes null.
        val cfg = NtfyConfig(
            url,
            p.getString("ntfyTopic", "purr")!!.ifBlank { "purr" },
            p.getString("ntfyToken", "")!!.ifBlank { null },
        )
        NtfyClient().send(cfg, title, text, priority, listOf(tags))
    }

    fun hhmm(t: Long): String =
        java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(t))

    /**
     * Entries are stored as "address|expiryMs", and only addresses whose expiry is later than
     * nowMs are returned. For example, "AA|1000" counts at nowMs 500 but not at 1000. An entry
     * with a malformed or non-numeric expiry is dropped.
     */
    fun ignored(ctx: Context, nowMs: Long = System.currentTimeMillis()): Set<String> =
        prefs(ctx).getStringSet("ignored", emptySet()).orEmpty()
            .mapNotNull {
                val p = it.split("|")
                if (p.size == 2 && (p[1].toLongOrNull() ?: 0L) > nowMs) p[0] else null
            }
            .toSet()

    /** Don't grab this one again for 24 hours. */
    fun ignoreFor24h(ctx: Context, address: String, nowMs: Long = System.currentTimeMillis()) {
        // Expired entries are pruned, and any earlier entry for this address is removed, so the
        // address ends up with exactly one expiry.
        val alive = prefs(ctx).getStringSet("ignored", emptySet()).orEmpty()
            .filter { it.split("|").let { p -> p.size == 2 && (p[1].toLongOrNull() ?: 0L) > nowMs && p[0] != address } }
            .toMutableSet()
        // 24 × 3,600,000 ms is 86,400,000 ms, so the address is ignored until a day from nowMs.
        alive.add("$address|${nowMs + 24 * 3_600_000L}")
        // Any stored candidate is cleared too, whichever address it held.
        prefs(ctx).edit().putStringSet("ignored", alive).remove("candidate").remove("candidateName").apply()
    }

    fun prefs(ctx: Context) = ctx.getSharedPreferences("zappy.alerts", Context.MODE_PRIVATE)

    /** One full check: no Pavlok in range is a normal, expected outcome. */
    suspend fun run(context: Context, userInitiated: Boolean): Int? = lock.withLock {
        val prefs = prefs(context)
        // Flag the check as running until the read is over.
        prefs.edit().putBoolean("checking", true)
            .putLong("checkingSince", System.currentTimeMillis()).apply()
        val saved = prefs.getString("address", null)
        // The finally block clears the checking flag even when readOnce throws. The exception
        // still propagates, and withLock releases the mutex.
        val result = try {
            OneShotReader.readOnce(
                context, saved, userInitiated,
                ignore = ignored(context),
                previousSerial = prefs.getString("serial", null),
            )
        } finally {
            prefs.edit().putBoolean("checking", false).apply()
        }
        val now = System.currentTimeMillis()
        val tag = if (userInitiated) "user" else "job"
        android.util.Log.i("ZappyCheck", "check ($tag): level=${result.level} error=${result.error}")
        // lastCheckAt is written on every outcome. The address is saved only when a level came
        // back, so a failed connection never replaces the paired device.
        prefs.edit().putLong("lastCheckAt", now).putBoolean("lastCheckOk", result.level != null)
            .apply { result.address?.let { if (result.level != null) putString("address", it) } }
            .also { e -> result.name?.let { e.putString("deviceName", it) } }
            .also { e ->
                result.level?.let { _ ->
                    // Pin the device's own identity. A different serial than
                    // what we had means another Pavlok answered.
                    val oldSerial = prefs.getString("serial", null)
                    // The serial is pinned only on a successful read. A changed serial is only
                    // logged and is still stored.
                    result.serial?.let { e.putString("serial", it) }
                    if (oldSerial != null && result.serial != null && oldSerial != result.serial)
                        android.util.Log.i("ZappyCheck", "a different Pavlok was confirmed (new serial)")
                }
            }
            .also { e ->
                if (result.sameDeviceNewAddress)
                    android.util.Log.i("ZappyCheck", "same Pavlok, new address ${result.address}: kept its history")
            }
            .also { e ->
                result.candidate?.let {
                    // A spotted candidate is stored with a default name, and the stored candidate
                    // is cleared whenever the reader reports none.
                    e.putString("candidate", it).putString("candidateName", result.candidateName ?: "Pavlok")
                } ?: e.remove("candidate").remove("candidateName")
            }
            .apply()

        val level = result.level
        if (level == null) {
            // The error falls back to "no answer" when the reader gives none.
            prefs.edit().putString("lastError", result.error ?: "no answer").apply()
            // Only background passes notify, and only once until a reading
            // succeeds again.
            if (!userInitiated && !prefs.getBoolean("unreachableNotified", false)
                && prefs.getString("address", null) != null // only nag once someone's actually been paired
            ) {
                prefs.edit().putBoolean("unreachableNotified", true).apply()
                // The permission message is chosen by a case-insensitive substring match on the
                // error.
                val text = if (result.error?.contains("permission", ignoreCase = true) == true) {
                    "Zappy can't check your Pavlok: Bluetooth permission was turned off. Open Zappy to allow it again."
                } else {
                    "Couldn't reach your Pavlok at the ${hhmm(now)} check (${result.error}). Out of range or off?"
                }
                notify(context, BatteryCheckKt.NOTIF_UNREACHABLE, text, false)
                ntfy(context, "Zappy: Pavlok not reached", text, 3, "warning")
            }
            // A failed read returns early, so history, thresholds and the estimate stay as they
            // were.
            return null
        }

        // Resetting unreachableNotified lets the next outage notify again.
        prefs.edit().remove("lastError").putInt("lastLevel", level).putLong("lastReadingAt", now)
            .putBoolean("unreachableNotified", false).apply()

        // Threshold alerts; the fired set persists between checks.
        val alerts = BatteryAlerts(
            thresholds = BatteryCheckKt.getALERT_LEVELS(),
            rearmMargin = 10,
            initiallyFired = prefs.getStringSet("fired", emptySet())!!
                .mapNotNull { it.toIntOrNull() }.toSet(),
        )
        // onReading gives the threshold to announce, or null. The fired set is saved after every
        // reading so that later checks, including worker runs, start from the same state.
        val fire = alerts.onReading(level)
        prefs.edit().putStringSet("fired", alerts.fired.map { it.toString() }.toSet()).apply()
        val dao = net.fenmeno.zappy.data.AppDatabase.getInstance(context).batteryDao()
        // isCharging is taken from the phone's own battery service, not from the device that was
        // read.
        dao.insert(net.fenmeno.zappy.data.BatteryRecord(timestampMs = now, level = level,
            isCharging = context.getSystemService(android.os.BatteryManager::class.java)?.isCharging == true))

        // Days-to-empty from the last week's readings.
        val pts = dao.since(now - 7 * 86_400_000L).map { it.timestampMs to it.level }
        val days = DaysLeft.estimate(pts, now)
        // When no estimate can be made, the old daysLeft is removed so that a stale figure is not
        // shown.
        if (days != null) prefs.edit().putFloat("daysLeft", days.toFloat()).putLong("daysLeftAt", now).apply()
        else prefs.edit().remove("daysLeft").apply()

        if (fire != null) {
            val (urgency, body) = BatteryCheckKt.alertText(fire, level)
            // Add the days-to-empty figure when there is one.
            val msg = DaysLeft.text(days)?.let { "$body ($it at this rate.)" } ?: body
            // The same urgency serves as the push priority, and values of 5 or more get maximum
            // local priority.
            notify(context, BatteryCheckKt.NOTIF_BATTERY, msg, urgency >= 5)
            ntfy(context, "Zappy battery", msg, urgency, "battery")
        }
        return level
    }

    fun schedule(ctx: Context) {
        // The initial delay equals the period, so the first background check comes one period
        // after scheduling. KEEP leaves an existing schedule in place, so calling this again does
        // not restart the timer.
        val request = PeriodicWorkRequestBuilder<BatteryCheckWorker>(BatteryCheckKt.CHECK_EVERY_HOURS, TimeUnit.HOURS)
            .setInitialDelay(BatteryCheckKt.CHECK_EVERY_HOURS, TimeUnit.HOURS)
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "zappy-battery-every-3h",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /** Swap to the spotted Pavlok. The next reads confirm its serial. */
    fun useCandidate(ctx: Context) {
        val prefs = prefs(ctx)
        val candidate = prefs.getString("candidate", null) ?: return
        // Clearing the serial lets the next successful read pin the new device's serial. Emptying
        // fired lets every threshold alert again.
        prefs.edit()
            .putString("address", candidate)
            .remove("serial")                       // re-pin to the new one
            .remove("candidate").remove("candidateName")
            .putStringSet("fired", emptySet())
            .apply()
    }

}
