/*
 * Drives MainActivity's screens through the Screen helper, which finds Compose nodes by their text
 * in the window and in any showing dialog. Tests share state through BatteryCheck's preferences,
 * set before or after launch, and through the Room database, which save fills before the screen
 * starts. Results are also checked outside the UI: in the preferences, the ZappyVM log,
 * WorkManager's unique work, the content resolver's inserts and streams, drawn pixels and started
 * activities.
 */
package net.fenmeno.zappy.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import net.fenmeno.zappy.check.BatteryCheck
import net.fenmeno.zappy.data.AppDatabase
import net.fenmeno.zappy.data.BatteryRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val bt = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    /**
     * A getter, so each use reads the preferences of the current test's Application.
     */
    private val prefs get() = BatteryCheck.prefs(RuntimeEnvironment.getApplication())

    private fun save(vararg levels: Int) = runBlocking {
        val dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).batteryDao()
        val now = System.currentTimeMillis()
        // Readings are spaced 8 h apart, ending 8 h before now. For save(90, 60, 30), 90 is at now
        // - 24 h, 60 at now - 16 h and 30 at now - 8 h.
        levels.forEachIndexed { i, l -> dao.insert(BatteryRecord(timestampMs = now - (levels.size - i) * 8 * 3_600_000L, level = l, isCharging = false)) }
    }

    @Test fun candidateBannerIgnoreAndUse() {
        prefs.edit().putString("candidate", "AA:00:00:00:00:01").apply()
        val s = Screen(*bt)
        assertTrue(s.shows("Found another Pavlok (Pavlok, AA:00:00:00:00:01)"))
        s.click("Ignore 24 h")
        assertFalse(s.shows("Found another Pavlok"))
        assertEquals(setOf("AA:00:00:00:00:01"), BatteryCheck.ignored(s.app))
        prefs.edit().putString("candidate", "AA:00:00:00:00:02").apply()
        // The second candidate is written after launch; idling lets the screen pick it up before
        // the click.
        s.idle()
        s.click("Use this one")
        assertFalse(s.shows("Found another Pavlok"))
        assertEquals("AA:00:00:00:00:02", prefs.getString("address", null))
        assertEquals(null, prefs.getString("candidate", null))
        // ... and checks it right away.
        assertTrue(prefs.getBoolean("userConnected", false))
    }

    /**
     * Native graphics make view.draw paint real pixels for the colour counts below.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "h720dp") // a phone's height: the graph fits
    fun graphTabDrawsSavedReadings() {
        save(90, 60, 30)
        val s = Screen()
        // Readings load from Room off the main thread, so the test waits for the text to appear.
        s.waitFor { s.shows("Dashed lines: alerts at 10% and 25%") }
        assertFalse(s.shows("No battery readings yet"))
        assertTrue(s.shows("Last 1 day: about 90% a day, no charges, lowest 30%"))
        val view = s.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Only exact colour matches count, and more than 100 of them are needed.
        assertTrue(px.count { it == 0xFF1E88E5.toInt() } > 100) // the levels' line
        assertTrue(px.count { it == 0xFFFF1744.toInt() } > 100) // the thresholds
    }

    @Test @Config(qualifiers = "w411dp-h891dp") // a phone's size
    fun controlCommandsAreRefused() {
        val s = Screen()
        s.click("Control")
        assertTrue(s.shows("Controls are off for now"))
        s.click("Send")
        // Screen.node matches whole texts, so this finds the Zap button, and Zap! below finds only
        // the dialog's button.
        s.scrollTo("Zap")
        s.click("Zap")
        assertTrue(s.shows("Confirm Zap") && s.shows("Send zap at 30% intensity?"))
        s.click("Zap!")
        assertFalse(s.shows("Send zap at"))
        // Both commands are logged as ignored, in the order sent; the Send click produced the
        // Vibrate entry.
        assertEquals(
            listOf("commands are off: ignored Vibrate(intensity=50)", "commands are off: ignored Zap(intensity=30)"),
            ShadowLog.getLogsForTag("ZappyVM").map { it.msg },
        )
    }

    @Test @Config(qualifiers = "w411dp-h891dp") // a phone's size
    fun settingsSaveReminderAndNtfy() {
        val s = Screen()
        s.click("Settings")
        // The first node with a toggle state, in tree order, is switched; the check below expects
        // remindOn to be true after saving.
        s.click(s.nodes().first { it.config.contains(SemanticsProperties.ToggleableState) })
        s.type("at hour (0-23)", "7")
        s.type("below %", "30")
        s.click("Save reminder")
        assertEquals(listOf(true, 7, 30), listOf(prefs.getBoolean("remindOn", false), prefs.getInt("remindHour", 0), prefs.getInt("remindBelow", 0)))
        val work = WorkManager.getInstance(s.app).getWorkInfosForUniqueWork("zappy-charge-reminder").get()
        val next = work.single { it.state == WorkInfo.State.ENQUEUED }.nextScheduleTimeMillis
        // The next run's hour is read in the default time zone and must equal the hour typed.
        assertEquals(7, Calendar.getInstance().apply { timeInMillis = next }.get(Calendar.HOUR_OF_DAY))
        s.type("ntfy server URL", " http://localhost:8080 ")
        // The URL is saved trimmed, and an empty topic is saved as purr.
        s.type("topic", "")
        s.type("token (optional)", "tk")
        s.scrollTo("Save")
        s.click("Save")
        assertTrue(s.shows("Saved"))
        assertEquals(listOf("http://localhost:8080", "purr", "tk"), listOf("ntfyUrl", "ntfyTopic", "ntfyToken").map { prefs.getString(it, null) })
    }

    @Test fun exportWritesCsvIntoDownloadZappy() {
        save(57)
        val s = Screen()
        s.click("Settings")
        val out = ByteArrayOutputStream()
        val resolver = shadowOf(s.app.contentResolver)
        // The stream is tied to the Downloads URI with id 1, which the export's single insert is
        // expected to get back, so its CSV lands in out.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), out)
        s.click("Export battery history (CSV)")
        s.waitFor { s.shows("readings saved to Download/Zappy/zappy-battery-") }
        assertEquals("Download/Zappy", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        val csv = out.toString()
        assertTrue(csv.startsWith("time,level_percent,charging\n") && csv.contains(",57,no\n"))
    }

    @Test fun notificationsOffBannerOpensAppNotificationSettings() {
        val s = Screen()
        s.click("Notifications are off for Zappy, so it can't sit in the notification bar. Tap to allow.")
        // Every started activity is drained, since the click may start more than one; the sequence
        // stops at the first null.
        val started = generateSequence { shadowOf(s.app).nextStartedActivity }.toList()
        assertTrue(started.any {
            it.action == Settings.ACTION_APP_NOTIFICATION_SETTINGS && it.getStringExtra(Settings.EXTRA_APP_PACKAGE) == s.app.packageName
        })
    }
}
