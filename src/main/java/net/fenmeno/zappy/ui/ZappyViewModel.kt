/*
 * Mirrors the battery check state kept in shared preferences into a state flow for the UI, and
 * keeps it current through a preference listener. That listener also reloads the battery history
 * from the database whenever a new reading is stored. Setup happens once in init: it registers the
 * listener, stops the BLE service, schedules the checks and reminder, posts the status
 * notification and loads the history. UI actions either write preferences, which the listener then
 * picks up, or call the check, reminder and notification helpers directly. onCleared unregisters
 * the listener that init registered.
 */
package net.fenmeno.zappy.ui

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenmeno.zappy.ble.BlePermissions
import net.fenmeno.zappy.ble.PavlokCommand
import net.fenmeno.zappy.check.BatteryCheck
import net.fenmeno.zappy.check.ChargeReminder
import net.fenmeno.zappy.check.StatusNotification
import net.fenmeno.zappy.data.AppDatabase
import net.fenmeno.zappy.data.BatteryRecord
import net.fenmeno.zappy.service.PavlokService

/**
 * Exposes the battery check state, the battery history and the app settings
 * to the UI. Pavlok commands are disabled.
 */
class ZappyViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx = application.applicationContext
    private val db = AppDatabase.getInstance(application)
    private val prefs = BatteryCheck.prefs(ctx)

    /**
     * This is seeded from preferences here, and afterwards only the listener replaces it. prefs
     * must therefore be declared above this line so that it is initialized first.
     */
    private val _status = MutableStateFlow(read(prefs))
    val status: StateFlow<CheckStatus> = _status

    /** False when notifications can't be shown. */
    private val _notifOk = MutableStateFlow(true)
    val notifOk: StateFlow<Boolean> = _notifOk

    /**
     * Builds a fresh snapshot on every call; absent lastLevel or daysLeft keys become null rather
     * than 0. For example, checkingSince 90 s ago keeps checking true, while 150 s ago exceeds the
     * 120000 ms limit and yields false.
     */
    private fun read(p: SharedPreferences) = CheckStatus(
        setUp = p.getBoolean("userConnected", false),
        // A check still flagged as running after two minutes no longer counts as running.
        checking = p.getBoolean("checking", false) &&
            System.currentTimeMillis() - p.getLong("checkingSince", 0L) < 2 * 60 * 1000L,
        lastCheckAt = p.getLong("lastCheckAt", 0L),
        lastCheckOk = p.getBoolean("lastCheckOk", false),
        lastLevel = if (p.contains("lastLevel")) p.getInt("lastLevel", 0) else null,
        lastReadingAt = p.getLong("lastReadingAt", 0L),
        lastError = p.getString("lastError", null),
        deviceName = p.getString("deviceName", null),
        candidate = p.getString("candidate", null),
        candidateName = p.getString("candidateName", null),
        daysLeft = if (p.contains("daysLeft")) p.getFloat("daysLeft", 0f).toDouble() else null,
    )

    /**
     * Any changed key rebuilds the whole status. Only a new reading reloads history, and it does
     * so with the default 7 days, which replaces any other range requested earlier. Held in a
     * field because SharedPreferences keeps only weak references to its listeners.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
        _status.value = read(p)
        if (key == "lastReadingAt") loadHistory()
    }

    /** Battery readings of the days last requested through loadHistory. */
    private val _history = MutableStateFlow<List<BatteryRecord>>(emptyList())
    val history: StateFlow<List<BatteryRecord>> = _history

    init {
        // Registered before the calls below, so any preference writes they make already reach
        // status.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Stop the BLE service in case it is still running.
        try { ctx.stopService(Intent(ctx, PavlokService::class.java)) } catch (_: Exception) {}
        // Schedule the battery checks once the user has connected.
        if (prefs.getBoolean("userConnected", false)) BatteryCheck.schedule(ctx)
        // Runs on every view model creation, whether or not the user has connected.
        ChargeReminder.schedule(ctx)
        StatusNotification.post(ctx)
        loadHistory()
    }

    /** Runs a battery check now and refreshes the status notification. */
    fun checkNow() {
        // Returns silently, so callers get no sign that nothing ran.
        if (!BlePermissions.hasBluetooth(ctx)) return
        // Relies on the two-minute expiry in read, so a check left flagged as running stops
        // blocking after that time.
        if (_status.value.checking) return
        // The listener turns this write into setUp = true in status.
        prefs.edit().putBoolean("userConnected", true).apply()
        BatteryCheck.schedule(ctx)
        // The coroutine is cancelled if the view model is cleared mid-check.
        viewModelScope.launch {
            BatteryCheck.run(ctx, true)
            StatusNotification.post(ctx)
        }
    }

    /** Exports the readings of the last 366 days as CSV; returns a message saying where it was saved. */
    suspend fun exportCsv(): String {
        val rows = db.batteryDao()
            .since(System.currentTimeMillis() - 366L * 24 * 3600 * 1000)
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val csv = buildString {
            append("time,level_percent,charging\n")
            rows.forEach { r ->
                append(fmt.format(Date(r.timestampMs))).append(',')
                  .append(r.level).append(',')
                  .append(if (r.isCharging) "yes" else "no").append('\n')
            }
        }
        // Uses minute precision, so two exports in the same minute produce the same name.
        val name = "zappy-battery-" +
            SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date()) + ".csv"
        return withContext(Dispatchers.IO) {
            // Android 10 and later use MediaStore to write to the shared Download/Zappy folder;
            // older versions use the app-specific external downloads directory.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, "text/csv")
                    put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/Zappy")
                }
                // A failed insert throws, so the caller must handle the exception.
                val uri = ctx.contentResolver
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    ?: throw Exception("couldn't save")
                ctx.contentResolver.openOutputStream(uri)!!.use { it.write(csv.toByteArray()) }
                "${rows.size} readings saved to Download/Zappy/$name"
            } else {
                @Suppress("DEPRECATION")
                val f = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
                f.writeText(csv)
                "${rows.size} readings saved to ${f.absolutePath}"
            }
        }
    }

    fun ignoreCandidate() {
        prefs.getString("candidate", null)?.let { BatteryCheck.ignoreFor24h(ctx, it) }
    }

    fun loadHistory(days: Int = 7) {
        viewModelScope.launch {
            // days * 24L promotes the product to Long before the millisecond multiplication.
            val since = System.currentTimeMillis() - days * 24L * 3600 * 1000
            _history.value = db.batteryDao().since(since)
        }
    }

    /** ntfy settings: url, topic and token. */
    fun ntfySettings() = Triple(
        prefs.getString("ntfyUrl", "")!!,
        prefs.getString("ntfyTopic", "purr")!!,
        prefs.getString("ntfyToken", "")!!,
    )

    override fun onCleared() {
        // Pairs with the registration in init.
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun refreshNotifications() {
        // Re-checks whether notifications can be shown, for use when the user may have changed the
        // permission.
        _notifOk.value = StatusNotification.canShow(ctx)
        StatusNotification.post(ctx)
    }

    fun openNotificationSettings() {
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
        } catch (_: Exception) { /* no settings activity on this device */ }
    }

    /** Uses the found candidate device and checks it right away. */
    fun useCandidate() {
        // checkNow may still do nothing if Bluetooth permission is missing or a check is marked as
        // running.
        BatteryCheck.useCandidate(ctx)
        checkNow()
    }

    /**
     * Defaults: reminder off, hour 22, threshold 50.
     */
    fun reminder() = Triple(
        prefs.getBoolean("remindOn", false),
        prefs.getInt("remindHour", 22),
        prefs.getInt("remindBelow", 50),
    )

    fun saveNtfy(url: String, topic: String, token: String) {
        // A blank topic is stored as "purr", the same default that ntfySettings returns.
        prefs.edit()
            .putString("ntfyUrl", url.trim())
            .putString("ntfyTopic", topic.trim().ifEmpty { "purr" })
            .putString("ntfyToken", token.trim())
            .apply()
    }

    fun saveReminder(enabled: Boolean, hour: Int, below: Int) {
        // Clamps the values, so hour 25 is stored as 23 and below 2 is stored as 5.
        prefs.edit()
            .putBoolean("remindOn", enabled)
            .putInt("remindHour", hour.coerceIn(0, 23))
            .putInt("remindBelow", below.coerceIn(5, 95))
            .apply()
        // apply() updates the in-memory preferences at once, so the rescheduling sees the new
        // values.
        ChargeReminder.schedule(ctx)
    }

    /** Pavlok commands are disabled app-wide. */
    fun sendCommand(cmd: PavlokCommand) {
        // The command is only logged, at warning level.
        Log.w("ZappyVM", "commands are off: ignored $cmd")
    }

    /**
     * A fixed list that is not read from preferences.
     */
    val alertThresholds = listOf(10, 25)
}
