/*
 * Starts a MockPavlokServer and plays a phone against it through Robolectric's shadow of its GATT
 * server. A Battery Level read must return the mock's batteryLevel, and a write to the zap
 * characteristic must be logged under the MockPavlok tag.
 */
package net.fenmeno.zappy.mock

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import net.fenmeno.zappy.ble.PavlokProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MockPavlokServerTest {
    @Test fun startedServesBatteryAndLogsCommandWrite() {
        val mock = MockPavlokServer(RuntimeEnvironment.getApplication()).apply { batteryLevel = 42 }
        assertTrue(mock.start())
        // The server is reached by reflection on the private field named server, so renaming that
        // field breaks this test.
        val server = shadowOf(MockPavlokServer::class.java.getDeclaredField("server")
            .apply { isAccessible = true }.get(mock) as BluetoothGattServer)
        val phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:00:00:09")
        server.gattServerCallback.onCharacteristicReadRequest(phone, 1, 0,
            BluetoothGattCharacteristic(PavlokProtocol.BATTERY_CHAR_UUID, 2, 1))
        assertArrayEquals(byteArrayOf(42), server.responses.last())
        server.notifyOnCharacteristicWriteRequest(phone, 2,
            BluetoothGattCharacteristic(PavlokProtocol.CHAR_ZAP, 8, 16), false, true, 0, byteArrayOf(-56))
        assertTrue(ShadowLog.getLogsForTag("MockPavlok").any { it.msg == "Mock received ZAP intensity=200" })
    }
}
