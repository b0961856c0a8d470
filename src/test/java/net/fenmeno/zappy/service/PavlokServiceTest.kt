/*
 * Runs PavlokService under Robolectric against a PavlokStandIn device and a MockWebServer given as
 * the ntfy base URL. The first test moves the main looper's fake clock through a connect, saved
 * readings, and a low-battery notification with its ntfy message. It then drops the link and
 * checks the backed-off reconnects, the Paused state and a disconnect message. The second test
 * only checks that a start without Bluetooth permission survives the maxZapIntensity extra.
 */
package net.fenmeno.zappy.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import net.fenmeno.zappy.ble.BleState
import net.fenmeno.zappy.data.AppDatabase
import net.fenmeno.zappy.stubs.PavlokStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PavlokServiceTest {
    @Test fun startedByIntentConnectsSavesAlertsBacksOffAndAlertsDisconnect() {
        val app = RuntimeEnvironment.getApplication()
        // Two empty responses are queued, one for each ntfy message the test takes: the battery
        // alert and the disconnect.
        val ntfy = MockWebServer().apply { repeat(2) { enqueue(MockResponse()) }; start() }
        val dao = AppDatabase.getInstance(app).batteryDao()
        PavlokStandIn.bluetoothReady()
        PavlokStandIn.drive { dao.pruneBefore(Long.MAX_VALUE) } // the database outlives each test
        app.getSharedPreferences("zappy.alerts", 0).edit().putBoolean("userConnected", true).commit()
        val pavlok = PavlokStandIn("AA:BB:CC:00:00:07", level = 80).apply { advertise() }
        val intent = Intent(app, PavlokService::class.java).putExtra("ntfyBaseUrl", ntfy.url("/").toString())
        val controller = Robolectric.buildService(PavlokService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val looper = shadowOf(Looper.getMainLooper())
        pavlok.level = 4 // read by the polling, once the start command has set the ntfy server
        val end = System.currentTimeMillis() + 20_000
        // Each pass advances fake time by 100 ms and sleeps 2 ms of real time so other threads can
        // progress. After 20 s of real time it gives up, and the null notification then fails the
        // checks below.
        while (nm.getNotification(2) == null && System.currentTimeMillis() < end) { looper.idleFor(Duration.ofMillis(100)); Thread.sleep(2) }
        assertEquals(4, (service.bleManager.state.value as BleState.Connected).batteryLevel)
        assertEquals(listOf(80, 4), runBlocking { dao.since(0) }.map { it.level })
        val alert = nm.getNotification(2)
        assertEquals("Pavlok battery at or below 5%: charge it now.", alert.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.PRIORITY_MAX, alert.priority)
        assertEquals("Zappy Battery Alert", ntfy.takeRequest(5, SECONDS)!!.getHeader("Title"))

        pavlok.dropLink()
        // The delays in the comment add up to 75 + 480 = 555 s, inside the 600 s idled here.
        looper.idleFor(Duration.ofMinutes(10)) // 12 retries: 5+10+20+40 s, then 8 x 60 s
        assertTrue(service.bleManager.state.value is BleState.Paused)
        // The 13 links are the first connection plus the 12 retries.
        assertEquals(13, pavlok.links.size)
        assertTrue(pavlok.links.dropLast(1).all { shadowOf(it).isClosed }) // each reconnect closes the one before
        looper.idleFor(Duration.ofMinutes(5))
        assertEquals("Zappy: Pavlok Disconnected", ntfy.takeRequest(5, SECONDS)!!.getHeader("Title"))
        controller.destroy()
        ntfy.shutdown()
    }

    @Test fun startWithoutBluetoothPermissionDoesNotCrashOnTheZapExtra() {
        // bluetoothReady is not called, so the Bluetooth permissions are not granted; the test
        // passes if no exception escapes create, startCommand and destroy.
        val intent = Intent(RuntimeEnvironment.getApplication(), PavlokService::class.java).putExtra("maxZapIntensity", 20)
        Robolectric.buildService(PavlokService::class.java, intent).create().startCommand(0, 1).destroy()
    }
}
