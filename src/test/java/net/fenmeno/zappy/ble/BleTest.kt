/*
 * Robolectric tests of the Bluetooth layer, run against PavlokStandIn devices. They cover
 * OneShotReader's scan, read and error messages, PavlokGattCallback's state changes,
 * ReconnectPolicy's back-off, and PavlokBleManager's refusal of commands. read wraps
 * OneShotReader.readOnce in PavlokStandIn.drive so each test gets a ReadResult directly.
 */
package net.fenmeno.zappy.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Looper
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import net.fenmeno.zappy.stubs.PavlokStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val a1 = "AA:BB:CC:00:00:01"
    private val a2 = "AA:BB:CC:00:00:02"

    /**
     * By default scanning is allowed, no serial is saved and no address is ignored; a null address
     * means none is saved.
     */
    private fun read(address: String?, scan: Boolean = true, serial: String? = null, ignore: Set<String> = emptySet()) =
        PavlokStandIn.drive { OneShotReader.readOnce(app, address, scan, 5000, ignore, serial) }

    @Test fun scanFindsPavlokReadsLevelAndSerialThenDisconnects() {
        PavlokStandIn.bluetoothReady()
        val p = PavlokStandIn(a1, level = 77, serial = "PVK-1").apply { advertise() }
        assertEquals(ReadResult(77, a1, "Pavlok 3", null, serial = "PVK-1"), read(null))
        // Exactly one link is opened, and every link is closed after the read.
        assertTrue(p.links.size == 1 && p.links.all { shadowOf(it).isClosed })
    }

    @Test fun savedSilentPavlokGivesCandidateOrAdoptsSameSerial() {
        PavlokStandIn.bluetoothReady()
        PavlokStandIn(a1, serial = "PVK-1").silent = true
        val other = PavlokStandIn(a2, level = 60, serial = "PVK-2").apply { advertise() }
        val r = read(a1, serial = "PVK-1")
        // The saved device is silent and the scan finds a different serial, so there is no level,
        // the saved address stays, and a2 is only offered as a candidate.
        assertEquals(listOf(null, a1, a2, false), listOf(r.level, r.address, r.candidate, r.sameDeviceNewAddress))
        assertEquals("your Pavlok didn't answer; found a different one", r.error)
        // Once the advertised device reports the saved serial, it is adopted: its level is read,
        // the address becomes a2 and sameDeviceNewAddress is true.
        other.serial = "PVK-1"
        assertEquals(ReadResult(60, a2, "Pavlok 3", null, serial = "PVK-1", sameDeviceNewAddress = true),
            read(a1, serial = "PVK-1"))
    }

    @Test fun readOnceErrorPaths() {
        // Each step removes one error to expose the next: missing permission, then Bluetooth off,
        // then no saved address with scanning off, then a silent saved device.
        assertEquals("Bluetooth permission missing", read(a1).error)
        PavlokStandIn.bluetoothReady()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals("Bluetooth is off", read(a1).error)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertEquals("not set up yet: open Zappy and tap Connect", read(null, scan = false).error)
        PavlokStandIn(a1).silent = true
        assertEquals("no answer (out of range or asleep)", read(a1, scan = false).error)
        PavlokStandIn(a2).advertise(byName = true)
        // The ignore set holds a lowercased address, and the only advertiser is skipped even
        // though it is nearby.
        assertEquals("Pavlok not found nearby", read(null, ignore = setOf(a2.lowercase())).error)
        assertEquals(a2, read(null).address) // found by its name alone
    }

    @Test fun gattCallbackStateRules() {
        PavlokStandIn.bluetoothReady()
        val p = PavlokStandIn(a1, level = 55)
        val state = MutableStateFlow<BleState>(BleState.Connecting(a1))
        val levels = mutableListOf<Int>()
        val cb = PavlokGattCallback(state, { levels += it }, {})
        val gatt = p.device.connectGatt(app, false, cb)
        // Idling the main looper delivers the queued GATT callbacks, after which the state is
        // Connected with level 55.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BleState.Connected(a1, "Pavlok 3", 55, false, null), state.value)
        // A model-number read is trimmed of its surrounding spaces before it is stored.
        cb.onCharacteristicRead(gatt, BluetoothGattCharacteristic(PavlokProtocol.DIS_MODEL_CHAR_UUID, 2, 1)
            .apply { value = " PV3 ".toByteArray() }, 0)
        assertEquals("PV3", (state.value as BleState.Connected).modelNumber)
        p.dropLink() // a late read does not revive a dropped link, but its level is reported
        cb.onCharacteristicRead(gatt, gatt.getService(PavlokProtocol.BATTERY_SERVICE_UUID)
            .getCharacteristic(PavlokProtocol.BATTERY_CHAR_UUID), 0)
        assertEquals(BleState.Disconnected(a1, "status=8"), state.value)
        assertEquals(listOf(55, 55), levels)
        // A nonzero discovery status turns the state into Error, carrying that status.
        cb.onServicesDiscovered(gatt, 129)
        assertEquals(BleState.Error("Service discovery failed: status=129"), state.value)
        // A successful discovery with no battery service still yields Connected, with a null level
        // rather than an error.
        cb.onServicesDiscovered(ShadowBluetoothGatt.newInstance(p.device), 0) // no battery service
        assertEquals(BleState.Connected(a1, "Pavlok 3", null, false, null), state.value)
    }

    @Test fun reconnectDelaysDoubleToTheCapThenStop() {
        val policy = ReconnectPolicy()
        // Attempt 0 gets no delay. From attempt 1 the delay starts at 5 s and doubles up to the 60
        // s cap. Attempt 13 gets null, ending retries under the default limit.
        assertEquals(listOf(null, 5_000L, 10_000L, 20_000L, 40_000L, 60_000L, 60_000L, null),
            listOf(0, 1, 2, 3, 4, 5, 12, 13).map { policy.delayFor(it) })
        // At attempt 100, 5 s doubled 99 times would not fit in a Long, yet the result stays at
        // the cap.
        assertEquals(60_000L, ReconnectPolicy(maxAttempts = 100).delayFor(100)) // no overflow
    }

    @Test fun sendCommandRefusesEveryCommandAndRecordsItInFactoryMode() {
        val manager = PavlokBleManager(app, CoroutineScope(Dispatchers.Unconfined), onBatteryUpdate = {})
        // Clears FactoryGuard's recorded attempts so this test sees only its own.
        FactoryGuard.clearForTest()
        val all = listOf(PavlokCommand.Vibrate(30), PavlokCommand.Beep(10), PavlokCommand.Led(5), PavlokCommand.Zap(50))
        // Without the zappy_factory setting, every command is refused and nothing is recorded.
        all.forEach { assertFalse(manager.sendCommand(it)) }
        assertEquals(emptyList<String>(), FactoryGuard.attempts)
        // With the setting at 1, commands are still refused, but each one is logged as "name
        // value" in call order.
        Settings.Global.putString(app.contentResolver, "zappy_factory", "1")
        all.forEach { assertFalse(manager.sendCommand(it)) }
        assertEquals(listOf("vibrate 30", "beep 10", "led 5", "zap 50"), FactoryGuard.attempts)
    }
}
