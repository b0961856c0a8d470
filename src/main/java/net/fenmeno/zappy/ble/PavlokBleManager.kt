/*
 * Scans for a Pavlok over Bluetooth LE, connects a GATT client to the first match and publishes
 * progress through a StateFlow of BleState. startScan checks permission and the adapter, scans
 * without filters, matches results by service UUID or by name, and on a match stops scanning and
 * hands the device to connectToDevice. A timeout coroutine reports NotFound if no match arrives.
 * Each battery update from the GATT callback is forwarded to onBatteryUpdate and restarts a
 * periodic battery read. disconnect cancels the jobs, closes the client and returns to Idle.
 */
package net.fenmeno.zappy.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Lint's permission check is silenced for the whole class; at runtime, only startScan checks
 * permission, through BlePermissions.hasBluetooth.
 */
@SuppressLint("MissingPermission")
class PavlokBleManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private var maxZapIntensity: Int = PavlokProtocol.DEFAULT_MAX_ZAP_INTENSITY,
    private val onBatteryUpdate: (Int) -> Unit,
) {
    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * The adapter is re-read on every access, so it is null on a device without Bluetooth.
     */
    private val adapter: BluetoothAdapter?
        get() = btManager.adapter

    private val _state = MutableStateFlow<BleState>(BleState.Idle)
    val state: StateFlow<BleState> = _state

    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var lastAddress: String? = null
    private var reconnectJob: Job? = null
    private var batteryPollJob: Job? = null
    private var scanJob: Job? = null

    fun startScan() {
        // A second call while scanning is ignored, so two scans and two timeout jobs never run at
        // once.
        if (_state.value is BleState.Scanning) return
        if (!BlePermissions.hasBluetooth(context)) {
            _state.value = BleState.PermissionMissing; return
        }
        val adapter = this.adapter
        if (adapter == null || !adapter.isEnabled) {
            _state.value = BleState.BluetoothOff; return
        }

        _state.value = BleState.Scanning
        Log.d("PavlokBle", "Starting BLE scan for Pavlok (service ${PavlokProtocol.SERVICE_UUID} or a name containing 'pavlok')")

        // Match by advertised service UUID or a device name containing "pavlok". Scan
        // unfiltered, then classify in the callback and log every device seen.
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val seen = HashSet<String>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val record = result.scanRecord
                val name = record?.deviceName.orEmpty()
                val uuids = record?.serviceUuids?.map { it.uuid }.orEmpty()
                // Only the first 300 distinct addresses are logged and stored, so the count in
                // NotFound is at most 300.
                if (seen.size < 300 && seen.add(result.device.address)) {
                    Log.d("PavlokBle", "seen ${result.device.address} name='$name' rssi=${result.rssi} uuids=$uuids")
                }
                val byUuid = uuids.contains(PavlokProtocol.SERVICE_UUID)
                val byName = name.contains("pavlok", ignoreCase = true)
                if (!byUuid && !byName) return
                Log.i("PavlokBle", "PAVLOK MATCH ${result.device.address} name='$name' byUuid=$byUuid byName=$byName uuids=$uuids")
                // The same callback object must be passed to stopScan. Cancelling scanJob keeps
                // the timeout from stopping the scan a second time.
                this@PavlokBleManager.adapter?.bluetoothLeScanner?.stopScan(this)
                scanJob?.cancel()
                connectToDevice(result.device)
            }
            override fun onScanFailed(errorCode: Int) {
                _state.value = BleState.Error("Scan failed: $errorCode")
            }
        }

        this.adapter?.bluetoothLeScanner?.startScan(null, settings, callback)

        scanJob = scope.launch {
            delay(PavlokBleManagerKt.SCAN_TIMEOUT_MS)
            this@PavlokBleManager.adapter?.bluetoothLeScanner?.stopScan(callback)
            // A match has already moved the state to Connecting, and a failure to Error, so only a
            // scan still in progress becomes NotFound.
            if (_state.value is BleState.Scanning) {
                Log.i("PavlokBle", "scan timeout: no Pavlok among ${seen.size} devices seen")
                // Scan timed out without a match; report how many devices were seen.
                _state.value = BleState.NotFound(devicesSeen = seen.size)
            }
        }
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun connectToDevice(device: BluetoothDevice) {
        // The address is stored before the connection attempt, so reconnect can reuse it even if
        // this attempt fails.
        lastAddress = device.address
        _state.value = BleState.Connecting(device.address)
        Log.d("PavlokBle", "Connecting to ${device.address}")

        // Each battery update cancels and relaunches the poll loop, so the next read comes
        // BATTERY_POLL_MS after the latest update.
        val callback = PavlokGattCallback(
            stateFlow = _state,
            onBatteryUpdate = { level ->
                onBatteryUpdate(level)
                startBatteryPolling()
            },
            onCommandComplete = BooleanCallbackAdapter(),
        )
        // Closing the previous client frees its slot and silences its callbacks.
        gatt?.close()
        // With autoConnect false the client connects directly, and TRANSPORT_LE forces an LE link
        // on dual-mode devices.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    @android.annotation.SuppressLint("MissingPermission")
    fun sendCommand(cmd: PavlokCommand): Boolean {
        // Outside the factory check, every command is logged and reported as not sent by returning
        // false.
        if (FactoryGuard.isFactory(context)) {
            return FactoryGuard.block(cmd)
        }
        android.util.Log.w("PavlokBle", "command blocked: Pavlok button mapping not confirmed yet")
        return false
    }

    /**
     * The caller can set any state directly; the next scan, connect or disconnect overwrites it.
     */
    fun showWaiting(state: BleState) {
        _state.value = state
    }

    fun reconnect() {
        // Reconnect to the last known address; fall back to scanning if there is none or it fails.
        val address = lastAddress
        if (address == null) {
            startScan()
            return
        }
        try {
            // A missing adapter (adapter!!) or an invalid address both throw; both fall back to
            // startScan, which then reports PermissionMissing or BluetoothOff if needed.
            connectToDevice(adapter!!.getRemoteDevice(address))
        } catch (_: Exception) {
            startScan()
        }
    }

    @android.annotation.SuppressLint("MissingPermission")
    fun disconnect() {
        // The jobs are cancelled before the client closes. With gatt set to null, any later
        // readBattery returns early.
        batteryPollJob?.cancel()
        reconnectJob?.cancel()
        scanJob?.cancel()
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        _state.value = BleState.Idle
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun readBattery() {
        // Nothing happens when there is no client or the battery service has not been discovered.
        // The read result comes back through the GATT callback, not from this method.
        val g = gatt ?: return
        val char = g.getService(PavlokProtocol.BATTERY_SERVICE_UUID)
            ?.getCharacteristic(PavlokProtocol.BATTERY_CHAR_UUID) ?: return
        try { g.readCharacteristic(char) } catch (_: Exception) {}
    }

    private fun startBatteryPolling() {
        batteryPollJob?.cancel()
        batteryPollJob = scope.launch {
            // The delay comes first, so the first read happens one interval after polling starts.
            // The loop ends only when the job is cancelled.
            while (isActive) { delay(PavlokBleManagerKt.BATTERY_POLL_MS); readBattery() }
        }
    }

    fun updateMaxZap(maxZapIntensity: Int) { this.maxZapIntensity = maxZapIntensity }

    /**
     * onCommandComplete only logs the success flag it receives.
     */
    companion object {
        /** The command-write completion callback (through BooleanCallbackAdapter). */
        @JvmStatic fun onCommandComplete(success: Boolean) { Log.d("PavlokBle", "Command complete: success=$success") }
    }
}
