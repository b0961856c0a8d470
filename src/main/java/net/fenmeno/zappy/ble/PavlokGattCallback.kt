package net.fenmeno.zappy.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * GATT callback for a Pavlok device.
 *
 * On Connected:      service discovery begins; on disconnect the state becomes Disconnected
 * On ServicesFound:  Battery Level (0x2a19) is READ if the battery service is present
 * On CmdWriteResult: the completion callback is fired with the write's success
 */
class PavlokGattCallback(
    private val stateFlow: MutableStateFlow<BleState>,
    private val onBatteryUpdate: (Int) -> Unit,
    private val onCommandComplete: (Boolean) -> Unit
) : BluetoothGattCallback() {

    /**
     * Characteristic of the pending write, cleared in onCharacteristicWrite()
     * on the Binder callback thread. @Volatile makes the write visible across
     * threads without external synchronization.
     */
    @Volatile
    private var pendingWriteChar: BluetoothGattCharacteristic? = null

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        val addr = gatt.device.address
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.d("PavlokGatt", "Connected to $addr — discovering services")
                // Only starts discovery; the state stays as it is until onServicesDiscovered or
                // the battery read moves it to Connected.
                gatt.discoverServices()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                Log.d("PavlokGatt", "Disconnected from $addr status=$status")
                // Disconnect replaces any current state, including Connected with a command in
                // flight.
                stateFlow.value = BleState.Disconnected(addr, "status=$status")
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // A failed discovery ends the setup here: no battery read is issued and the state never
        // reaches Connected.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            stateFlow.value = BleState.Error("Service discovery failed: status=$status")
            return
        }

        val addr = gatt.device.address
        val name = gatt.device.name ?: "Pavlok"

        // Dump full service/characteristic map to logcat
        for (service in gatt.services) {
            val charList = service.characteristics.map { c ->
                "${c.uuid}/p${c.properties}"
            }
            Log.i("PavlokGatt", "service ${service.uuid}: chars=$charList")
        }
        val hasPavlok = gatt.getService(PavlokProtocol.SERVICE_UUID) != null
        Log.i("PavlokGatt", "pavlok service present=$hasPavlok")

        // Read battery level if the battery characteristic is present
        val batteryService = gatt.getService(PavlokProtocol.BATTERY_SERVICE_UUID)
        val batteryChar = batteryService?.getCharacteristic(PavlokProtocol.BATTERY_CHAR_UUID)
        if (batteryChar != null) {
            gatt.readCharacteristic(batteryChar)
        } else {
            // Without a battery characteristic no read follows, so Connected is set here with an
            // unknown level; otherwise the read result sets it.
            stateFlow.value = BleState.Connected(addr, name, null, false, null)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        if (status != BluetoothGatt.GATT_SUCCESS) return
        // A successful read can still carry a null value; nothing is reported in that case and the
        // state is left as it was.
        val value = characteristic.value ?: return

        when (characteristic.uuid) {
            PavlokProtocol.BATTERY_CHAR_UUID -> {
                // Battery Level is one unsigned byte, so the mask maps a raw 0xE4 to 228 instead
                // of -28. An empty value would throw here.
                val level = value[0].toInt() and 0xFF
                onBatteryUpdate(level)
                // Only Connecting and Idle are promoted to Connected; Disconnected and Error keep
                // their state so a late read cannot revive a dropped link.
                when (val current = stateFlow.value) {
                    is BleState.Connecting, is BleState.Idle -> {
                        stateFlow.value = BleState.Connected(
                            deviceAddress = gatt.device.address,
                            deviceName = gatt.device.name ?: "Pavlok",
                            batteryLevel = level,
                            isCharging = false,
                            modelNumber = null
                        )
                        // Then the DIS Model Number, if offered; its read lands in the branch below.
                        gatt.getService(PavlokProtocol.DIS_SERVICE_UUID)
                            ?.getCharacteristic(PavlokProtocol.DIS_MODEL_CHAR_UUID)?.let { gatt.readCharacteristic(it) }
                    }
                    is BleState.Connected -> {
                        stateFlow.value = current.copy(batteryLevel = level)
                    }
                    else -> { /* other states are left unchanged */ }
                }
            }
            PavlokProtocol.DIS_MODEL_CHAR_UUID -> {
                // The model string is trimmed because the characteristic may carry padding; it is
                // stored only if the state is already Connected.
                val model = String(value, Charsets.UTF_8).trim()
                val cur = stateFlow.value
                if (cur is BleState.Connected) {
                    stateFlow.value = cur.copy(modelNumber = model)
                }
            }
            else -> { /* ignore unexpected characteristic */ }
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        // The completion callback gets the status check; it runs before the pending characteristic
        // is cleared.
        onCommandComplete(status == BluetoothGatt.GATT_SUCCESS)
        pendingWriteChar = null
    }

    /**
     * Records the characteristic of a write about to be issued; onCharacteristicWrite clears it.
     */
    fun setPendingWrite(char: BluetoothGattCharacteristic) {
        pendingWriteChar = char
    }
}
