/*
 * Keeps a Pavlok BLE link alive in a foreground service, turns each connection state into
 * notification text and reconnect timing, and records battery readings. onCreate checks Bluetooth
 * permission, restores persisted alert state, builds the PavlokBleManager and starts collecting
 * its state flow; onStartCommand then applies optional Intent extras. Failure states go through
 * scheduleRetry, whose attempt counter is reset by a Connected state or by retryNow, and a
 * Disconnected state also arms a delayed out-of-range alert. Battery readings flow from the
 * manager's callback into handleBatteryUpdate, which stores a row, updates BatteryAlerts and the
 * "zappy.alerts" preferences, and may post a local and an ntfy alert. Bound clients reach the
 * instance through LocalBinder.
 */
package net.fenmeno.zappy.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import net.fenmeno.zappy.R
import net.fenmeno.zappy.ble.BatteryAlerts
import net.fenmeno.zappy.ble.BlePermissions
import net.fenmeno.zappy.ble.BleState
import net.fenmeno.zappy.ble.PavlokBleManager
import net.fenmeno.zappy.ble.PavlokCommand
import net.fenmeno.zappy.ble.PavlokProtocol
import net.fenmeno.zappy.ble.ReconnectPolicy
import net.fenmeno.zappy.data.AppDatabase
import net.fenmeno.zappy.data.BatteryRecord
import net.fenmeno.zappy.ntfy.NtfyClient
import net.fenmeno.zappy.ntfy.NtfyConfig
import net.fenmeno.zappy.ui.MainActivity

/**
 * Milestone alerts, by the level that BatteryAlerts() fires at: (priority, title). Priority 5 and up posts as urgent.
 */
private val BATTERY_ALERTS: Map<Int, Pair<Int, String>> = mapOf(
    30 to (3 to "Pavlok battery at or below 30%."),
    15 to (4 to "Pavlok battery at or below 15%: charge it soon."),
    5 to (5 to "Pavlok battery at or below 5%: charge it now."),
)

/**
 * Foreground service that owns the BLE connection for the app's lifetime.
 *
 * Responsibilities:
 * - Run [PavlokBleManager] and bridge its [BleState] into the UI.
 * - Persist each battery reading to Room.
 * - Detect a sustained disconnect (out of Bluetooth range / powered off)
 *   and post a local notification.
 *
 * Intent extras (optional): "ntfyBaseUrl", "ntfyToken", "maxZapIntensity".
 */
class PavlokService : Service() {

    // Returned from every onBind call, so all bound clients share one LocalBinder.
    private val binder = LocalBinder()
    // The Main dispatcher runs state handling and notification updates on the main thread.
    // SupervisorJob keeps a failed child, such as an ntfy send, from cancelling the others.
    // onDestroy cancels all of this work.
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Public so bound clients can reach the manager. It is only assigned when onCreate gets past
    // the permission check.
    lateinit var bleManager: PavlokBleManager

    // Default ntfy server until an Intent supplies "ntfyBaseUrl" or "ntfyToken". Both alert paths
    // read the current value at the moment they send.
    private var ntfyConfig = NtfyConfig("https://ntfy.sh")
    // Passed to the manager when it is built. Later changes go through applyExtras, which also
    // forwards them to the manager.
    private var maxZapIntensity = PavlokProtocol.DEFAULT_MAX_ZAP_INTENSITY

    // Disconnect-alert timer. Cancelled if we reconnect within [disconnectTimeoutMs].
    private var disconnectAlertJob: kotlinx.coroutines.Job? = null
    // 5 * 60_000 ms = 300 000 ms, so the link must stay down for five minutes before an alert.
    private var disconnectTimeoutMs: Long = 5 * 60_000L

    // Reconnect backoff per [ReconnectPolicy], until [ReconnectPolicy.maxAttempts] is reached.
    private val reconnect = ReconnectPolicy()
    private var retryJob: kotlinx.coroutines.Job? = null
    // Counts consecutive retries. scheduleRetry increments it before asking the policy, so the
    // first retry asks for delayFor(1).
    private var attempt = 0

    // Epoch ms of the last battery reading, or 0 if there has been none. It is restored from
    // preferences in onCreate so the UI can observe it.
    val lastReadingAt = MutableStateFlow(0L)

    private val ntfyClient = NtfyClient()
    private var lastBatteryLevel: Int? = null

    // Built in onCreate with the thresholds that already fired, so a restart does not repeat an
    // alert for the same threshold.
    private lateinit var alerts: BatteryAlerts

    inner class LocalBinder : Binder() {
        val service: PavlokService get() = this@PavlokService
    }

    override fun onBind(intent: Intent): IBinder = binder

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()

        // Returning here leaves bleManager uninitialized, which is why onDestroy and applyExtras
        // check isInitialized.
        if (!BlePermissions.hasBluetooth(this)) {
            Log.w("PavlokService", "Bluetooth permission missing: not starting")
            stopSelf()
            return
        }

        createNotificationChannels()

        // The same "zappy.alerts" file holds the fired set, lastReadingAt and the userConnected
        // flag written by retryNow.
        val prefs = getSharedPreferences("zappy.alerts", MODE_PRIVATE)
        // Restore the alert thresholds that already fired.
        val fired = prefs.getStringSet("fired", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()
        alerts = BatteryAlerts(initiallyFired = fired)
        lastReadingAt.value = prefs.getLong("lastReadingAt", 0L)

        val database = AppDatabase.getInstance(this)
        // The battery callback launches a coroutine because handleBatteryUpdate suspends for the
        // Room insert.
        bleManager =
            PavlokBleManager(
                context = this,
                scope = scope,
                maxZapIntensity = maxZapIntensity,
                onBatteryUpdate = { level -> scope.launch { handleBatteryUpdate(level, database) } },
            )

        // Collection starts before any scan is triggered below, so the first state changes are
        // handled.
        scope.launch { observeBleState() }

        // userConnected is only ever written true, by retryNow. Until the user has tapped Connect
        // once, the service runs in the foreground without scanning.
        val autoConnect = prefs.getBoolean("userConnected", false)
        if (autoConnect) {
            // Both branches call startForeground with id 1. updateForegroundNotif later reuses
            // that id to replace the text in place.
            startForeground(1, buildForegroundNotification("Searching for Pavlok…"))
            bleManager.startScan()
        } else {
            startForeground(1, buildForegroundNotification("Open Zappy and tap Connect"))
        }

        Log.d("PavlokService", "Service started")
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // With START_STICKY the system may restart the service with a null intent, in which case
        // the previous settings stay in place.
        intent?.let { applyExtras(it) }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        // bleManager is lateinit, and this check avoids an exception when onCreate returned early.
        if (::bleManager.isInitialized) bleManager.disconnect()
        super.onDestroy()
    }

    // ── Public API for Activity/Composable ────────────────────────────────────

    fun retryNow() {
        // Remember the user's choice so the service connects on its next start.
        getSharedPreferences("zappy.alerts", MODE_PRIVATE)
            .edit()
            .putBoolean("userConnected", true)
            .apply()
        // Cancelling any pending retry and zeroing attempt gives the user a fresh backoff sequence
        // that starts again at delayFor(1).
        retryJob?.cancel()
        attempt = 0
        bleManager.reconnect()
    }

    fun sendCommand(cmd: PavlokCommand) {
        // A false result is only logged, and the caller gets nothing back.
        val ok = bleManager.sendCommand(cmd)
        if (!ok) Log.w("PavlokService", "sendCommand failed: device not connected?")
    }

    // ── Private ───────────────────────────────────────────────────────────────

    private fun applyExtras(intent: Intent) {
        intent.getStringExtra("ntfyBaseUrl")?.let { ntfyConfig = ntfyConfig.copy(baseUrl = it) }
        intent.getStringExtra("ntfyToken")?.let { ntfyConfig = ntfyConfig.copy(token = it) }
        // -1 marks an absent extra, and any value >= 0, including 0, is accepted.
        intent
            .getIntExtra("maxZapIntensity", -1)
            .takeIf { it >= 0 }
            ?.let {
                maxZapIntensity = it
                // Extras arrive in onStartCommand, after onCreate has built the manager, so a new
                // limit must be pushed into it.
                if (::bleManager.isInitialized) bleManager.updateMaxZap(it)
            }
    }

    private suspend fun observeBleState() {
        // collectLatest cancels the handling of one state if a newer state arrives first.
        bleManager.state.collectLatest { state ->
            Log.d("PavlokService", "BLE state: $state")
            when (state) {
                is BleState.Connected -> {
                    // Reconnecting within the timeout cancels the pending out-of-range alert.
                    disconnectAlertJob?.cancel()
                    // A working link resets the backoff.
                    retryJob?.cancel()
                    attempt = 0
                    updateForegroundNotif("Pavlok connected · ${state.batteryLevel ?: "?"}%")
                }
                is BleState.Disconnected -> {
                    // Each Disconnected state restarts the five-minute timer rather than adding a
                    // second one.
                    scheduleDisconnectAlert(state.deviceAddress)
                    scheduleRetry("disconnected")
                }
                is BleState.NotFound -> {
                    scheduleRetry("not found (${state.devicesSeen} other devices nearby)")
                }
                is BleState.Error -> scheduleRetry(state.message)
                is BleState.BluetoothOff -> {
                    updateForegroundNotif("Bluetooth is off")
                    scheduleRetry("Bluetooth is off")
                }
                is BleState.PermissionMissing -> {
                    // No retry is scheduled here, since retrying does not grant a missing
                    // permission.
                    updateForegroundNotif("Bluetooth permission needed: open Zappy")
                }
                is BleState.Retrying -> {
                    // Example: attempt 3 with maxAttempts 5 reads "retry 3/5: disconnected".
                    updateForegroundNotif(
                        "Pavlok not connected · retry ${state.attempt}/${reconnect.maxAttempts}: ${state.why}",
                    )
                }
                is BleState.Paused -> {
                    updateForegroundNotif("Paused looking for the Pavlok: open Zappy and tap Retry")
                }
                else -> {}
            }
        }
    }

    /** Schedule the next reconnect per [ReconnectPolicy], or pause until the user retries. */
    private fun scheduleRetry(reason: String) {
        retryJob?.cancel()
        attempt += 1
        // null means the policy has no delay left for this attempt number.
        val delayMs = reconnect.delayFor(attempt)
        if (delayMs == null) {
            // Out of attempts: stay paused until the user taps Retry.
            bleManager.showWaiting(BleState.Paused(reason))
            return
        }
        // resumeAt is wall-clock time, so the state can carry the moment the next attempt is due.
        val resumeAt = System.currentTimeMillis() + delayMs
        bleManager.showWaiting(BleState.Retrying(attempt, resumeAt, reason))
        retryJob =
            scope.launch {
                // The reconnect is dropped if retryJob is cancelled during this delay, whether by
                // a new failure state, a Connected state or retryNow.
                delay(delayMs)
                bleManager.reconnect()
            }
    }

    private fun scheduleDisconnectAlert(address: String) {
        disconnectAlertJob?.cancel()
        disconnectAlertJob = scope.launch {
            // If the job is cancelled before this delay ends, neither the local notification nor
            // the ntfy message is sent.
            delay(disconnectTimeoutMs)
            // Still disconnected after the timeout; alert the user.
            showBatteryNotification("Pavlok out of range or powered off.", isUrgent = false)
            ntfyClient.send(
                config = ntfyConfig,
                title = "Zappy: Pavlok Disconnected",
                message = "Pavlok out of range or powered off.",
                priority = 3,
                tags = listOf("warning"),
            )
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun handleBatteryUpdate(
        level: Int,
        database: AppDatabase,
    ) {
        lastBatteryLevel = level
        // isCharging is read from this phone's BatteryManager, and it is false if that service is
        // unavailable.
        database.batteryDao().insert(BatteryRecord(timestampMs = System.currentTimeMillis(), level = level,
            isCharging = getSystemService(android.os.BatteryManager::class.java)?.isCharging == true))

        val now = System.currentTimeMillis()
        lastReadingAt.value = now

        // Milestone alerts.
        val alertKey = alerts.onReading(level)
        // The fired set is saved on every reading, not only when an alert fires, together with the
        // reading's timestamp.
        getSharedPreferences("zappy.alerts", MODE_PRIVATE).edit()
            .putStringSet("fired", alerts.fired.map { it.toString() }.toSet())
            .putLong("lastReadingAt", now)
            .apply()
        if (alertKey != null) {
            // Example: alertKey 15 gives priority 4 and a non-urgent notification, while 5 gives
            // priority 5 and so PRIORITY_MAX. A key missing from the map falls back to priority 3
            // with the level in the text.
            val (priority, title) = BATTERY_ALERTS[alertKey] ?: (3 to "Pavlok battery at $level%.")
            showBatteryNotification(title, isUrgent = priority >= 5)
            // Launched separately, so the foreground notification update below does not wait for
            // the send.
            scope.launch {
                ntfyClient.send(ntfyConfig, "Zappy Battery Alert", title, priority, listOf("battery"))
            }
        }

        // This overwrites the text set by the Connected branch with the newest level.
        updateForegroundNotif("Pavlok connected · $level%")
    }

    private fun createNotificationChannels() {
        // The channel ids "zappy_fg" and "zappy_battery" must match the ids the notification
        // builders below use.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(
            NotificationChannel("zappy_fg",
                "Zappy Background",
                NotificationManager.IMPORTANCE_LOW),
        )
        // High importance plus vibration makes battery and disconnect alerts intrude, unlike the
        // low-importance foreground channel.
        nm.createNotificationChannel(
            NotificationChannel("zappy_battery",
                "Battery Alerts",
                NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
            },
        )
    }

    @SuppressLint("MissingPermission")
    private fun showBatteryNotification(
        text: String,
        isUrgent: Boolean,
    ) {
        val nm = getSystemService(NotificationManager::class.java)!!
        val builder =
            NotificationCompat.Builder(this, "zappy_battery")
                .setContentTitle("Zappy Battery")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_zappy)
                .setPriority(if (isUrgent) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
        // Fixed id 2 means each alert, battery or disconnect, replaces the previous one instead of
        // stacking.
        nm.notify(2, builder.build())
    }

    private fun buildForegroundNotification(text: String): Notification {
        // Tapping the foreground notification opens MainActivity, and FLAG_IMMUTABLE keeps the
        // wrapped intent from being altered when it is sent.
        val pi =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
        // Marked ongoing so the user cannot swipe the service notification away.
        return NotificationCompat.Builder(this, "zappy_fg")
            .setContentTitle("Zappy")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_zappy)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    private fun updateForegroundNotif(text: String) {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Reposting id 1 replaces the foreground notification's text without calling
        // startForeground again.
        nm.notify(1, buildForegroundNotification(text))
    }
}
