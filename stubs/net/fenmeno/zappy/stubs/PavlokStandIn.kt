/*
 * TEST STAND-IN, not app code: PavlokStandIn plays one Pavlok wrist device for the tests, through
 * Robolectric's Bluetooth shadows (no radio, no real device or firmware). It advertises the Pavlok
 * service (or only a name with "Pavlok" in it), answers the Battery Level (0x2A19) and DIS Serial
 * Number (0x2A25) reads with the values given here, and can stay silent or drop the link.
 *
 *   PavlokStandIn.bluetoothReady()           // grants BLUETOOTH_SCAN/CONNECT, turns the adapter on
 *   val p = PavlokStandIn("AA:BB:CC:00:00:01", level = 80, serial = "PVK-1")
 *   p.advertise()                            // seen by the next BLE scan (advertise(byName = true): name only)
 *   p.level = 40                             // later Battery Level reads answer 40
 *   p.silent = true                          // connects get no answer at all
 *   p.dropLink()                             // open links drop (status 8); later connects fail (status 133)
 *   p.links                                  // every BluetoothGatt the app opened to it
 *   PavlokStandIn.drive { OneShotReader.readOnce(...) }
 *       // runs a suspend call on the main looper, idling it (and its fake clock) until it ends
 */
package net.fenmeno.zappy.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.fenmeno.zappy.ble.PavlokProtocol
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PavlokStandIn(
    val address: String,
    level: Int = 80,
    /** DIS Serial Number String; null: the device has no DIS service. */
    var serial: String? = "PVK-0001",
    val name: String = "Pavlok 3",
) {
    /** True: a connect gets no answer at all. */
    var silent = false
    /** False: a connect fails at once (status 133), as out of range. */
    var inRange = true

    private val batteryChars = mutableListOf<BluetoothGattCharacteristic>()

    var level: Int = level
        set(v) { field = v; batteryChars.forEach { it.value = byteArrayOf(v.toByte()) } }

    val device get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /** Every BluetoothGatt the app opened to this device. */
    val links: List<BluetoothGatt> get() = shadowOf(device).bluetoothGatts

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> answer(gatt) }
    }

    private fun answer(gatt: BluetoothGatt) {
        if (silent) return
        val main = Handler(Looper.getMainLooper())
        val shadow = shadowOf(gatt)
        if (!inRange) {
            main.post { shadow.gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        shadow.addDiscoverableService(BluetoothGattService(PavlokProtocol.SERVICE_UUID, 0))
        shadow.addDiscoverableService(
            service(PavlokProtocol.BATTERY_SERVICE_UUID, PavlokProtocol.BATTERY_CHAR_UUID, byteArrayOf(level.toByte()))
                .also { batteryChars += it.characteristics }
        )
        serial?.let { shadow.addDiscoverableService(service(DIS_SERVICE, DIS_SERIAL, it.toByteArray())) }
        main.post { gatt.connect() } // the shadow reports STATE_CONNECTED
    }

    private fun service(uuid: UUID, charUuid: UUID, value: ByteArray) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(
                BluetoothGattCharacteristic(
                    charUuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ
                ).apply { this.value = value }
            )
        }

    /** Puts an advertisement in the LE scanner: the Pavlok service UUID, or only the name. */
    fun advertise(byName: Boolean = false) {
        val payload = if (byName) name.toByteArray() else ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(PavlokProtocol.SERVICE_UUID.leastSignificantBits)
            .putLong(PavlokProtocol.SERVICE_UUID.mostSignificantBits).array()
        val ad = byteArrayOf((payload.size + 1).toByte(), if (byName) 0x09 else 0x07) + payload
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(ad), -60, 0L))
    }

    /** Drops every open link (status 8, timeout); later connects fail until [inRange] is set again. */
    fun dropLink() {
        inRange = false
        links.filter { shadowOf(it).isConnected }.forEach {
            shadowOf(it).gattCallback.onConnectionStateChange(it, 8, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    companion object {
        private val DIS_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        private val DIS_SERIAL = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")

        /** Grants the Bluetooth permissions and turns the adapter on. */
        fun bluetoothReady() {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        }

        /** Runs [block] on the main looper, idling it [stepMs] of fake time at a time until it ends. */
        fun <T> drive(stepMs: Long = 100, block: suspend CoroutineScope.() -> T): T {
            val result = CoroutineScope(Dispatchers.Main).async(block = block)
            while (!result.isCompleted) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
                Thread.sleep(1) // lets work on other threads (Room, OkHttp) go on
            }
            return runBlocking { result.await() }
        }
    }
}
