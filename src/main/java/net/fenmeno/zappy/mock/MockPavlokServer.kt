/*
 * Emulates a Pavlok peripheral by opening a GATT server that publishes a battery service, whose
 * level can be read or notified, and a primary service of four write-only command characteristics.
 * start() opens the server first because both add methods reach it through the nullable server
 * field and do nothing while it is null. Writes are turned into a command name and a first-byte
 * intensity and logged. Battery reads are answered with batteryLevel as one byte. stop() closes
 * the server and clears the field so that start() can open a new one.
 */
package net.fenmeno.zappy.mock

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import net.fenmeno.zappy.ble.PavlokProtocol

/**
 * Acts as a fake Pavlok device.
 *
 * - Opens a GATT server exposing the Pavlok commands + battery characteristics.
 * - Logs every received command.
 * - Serves a configurable battery level.
 */
class MockPavlokServer(private val context: Context) {

    private var server: BluetoothGattServer? = null
    /**
     * Volatile so that a value set from another thread is seen by the callback thread that serves
     * battery reads.
     */
    @Volatile var batteryLevel: Int = 85

    fun start(): Boolean {
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        server = bm.openGattServer(context, gattServerCallback)
        if (server == null) {
            Log.e("MockPavlok", "Could not open GATT server (no BT hardware?)")
            return false
        }
        addBatteryService()
        addPavlokService()
        Log.d("MockPavlok", "Mock Pavlok GATT server started")
        return true
    }

    /**
     * Safe to call before start() or twice; the null-safe close skips an unopened server.
     */
    fun stop() {
        server?.close()
        server = null
    }

    private fun addPavlokService() {
        val service = BluetoothGattService(
            PavlokProtocol.SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY,
        )
        // Every command characteristic is write-only, so clients can send to it but cannot read it
        // back.
        for (charUuid in listOf(
            PavlokProtocol.CHAR_VIBRATE,
            PavlokProtocol.CHAR_BEEP,
            PavlokProtocol.CHAR_ZAP,
            PavlokProtocol.CHAR_LED,
        )) {
            service.addCharacteristic(
                BluetoothGattCharacteristic(
                    charUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE,
                )
            )
        }
        server?.addService(service)
    }

    private fun addBatteryService() {
        val service = BluetoothGattService(
            PavlokProtocol.BATTERY_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY,
        )
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                PavlokProtocol.BATTERY_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
        )
        server?.addService(service)
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            // Masking makes a signed byte unsigned, so 0xFF gives 255 rather than -1. A null or
            // empty payload gives 0, and bytes after the first are ignored.
            val intensity = value?.firstOrNull()?.toInt()?.and(0xff) ?: 0
            val kind = when (characteristic.uuid) {
                PavlokProtocol.CHAR_VIBRATE -> "VIBRATE"
                PavlokProtocol.CHAR_BEEP -> "BEEP"
                PavlokProtocol.CHAR_ZAP -> "ZAP"
                PavlokProtocol.CHAR_LED -> "LED"
                else -> "UNKNOWN"
            }
            Log.d("MockPavlok", "Mock received $kind intensity=$intensity")
            // Writes to unrecognised characteristics are acknowledged with success too, and the
            // reply carries no data.
            if (responseNeeded) {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // Reads of any other characteristic get no reply here, and the offset is ignored. A
            // level of 300 would wrap through toByte to 44.
            if (characteristic.uuid == PavlokProtocol.BATTERY_CHAR_UUID) {
                server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, byteArrayOf(batteryLevel.toByte()))
            }
        }
    }
}
