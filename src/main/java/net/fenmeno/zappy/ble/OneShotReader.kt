package net.fenmeno.zappy.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

/**
 * This file-private tag names log output from this file and is separate from the factory tag.
 */
private const val TAG = "PavlokOneShot"

// The DIS service is the standard Bluetooth SIG Device Information
// Service; DIS_SERIAL_UUID is its "Serial Number String" characteristic.
private val DIS_SERVICE_UUID: UUID =
    UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
/**
 * The SIG base UUID is filled in with 0x2A25 to give the full 128-bit form.
 */
private val DIS_SERIAL_UUID: UUID =
    UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")

/**
 * One-shot BLE battery read.
 *
 * Connects briefly, reads the standard Battery characteristic (and the serial, if offered), disconnects.
 * Never writes anything to the Pavlok.
 */
@SuppressLint("MissingPermission")
object OneShotReader {

    /** One bounded pass: connect, read battery (then the serial), disconnect. */
    suspend fun readFrom(context: Context, adapter: BluetoothAdapter, address: String): ReadResult {
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (e: Exception) {
            return ReadResult(null, address, null, "bad address")
        }
        val done = CompletableDeferred<ReadResult>()
        var level: Int? = null
        val gattRef = arrayOfNulls<BluetoothGatt>(1)

        // Routes reads by UUID: the battery byte first, then the serial string; the result lands once.
        fun gotValue(g: BluetoothGatt, uuid: UUID, bytes: ByteArray?, status: Int) {
            // Callbacks keep arriving after the result is set, for example a late serial read
            // after the 4 s fallback. Once `done` is completed, any later value is dropped.
            if (done.isCompleted) return
            when (uuid) {
                DIS_SERIAL_UUID -> {
                    // The serial read came back (or failed) - deliver battery + serial together.
                    var serial: String? = null
                    if (status == BluetoothGatt.GATT_SUCCESS && bytes != null) {
                        // Leading and trailing control characters and NUL padding are stripped,
                        // and the result is capped at 64 chars. A failed read, or a serial that is
                        // blank after trimming, gives null.
                        serial = String(bytes, Charsets.UTF_8)
                            .trim { it <= ' ' || it == '\u0000' }
                            .take(64)
                            .ifEmpty { null }
                    }
                    done.complete(ReadResult(level, address, readName(g), null, serial = serial))
                }
                PavlokProtocol.BATTERY_CHAR_UUID -> {
                    if (status == BluetoothGatt.GATT_SUCCESS && bytes != null && bytes.isNotEmpty()) {
                        // The first byte is read as unsigned, so a byte of 0x64 gives 100. Masking
                        // with 0xFF keeps values above 127 from going negative.
                        level = bytes[0].toInt() and 0xFF

                        // Now read the serial for a stable identity; deliver without it after 4 s if it never answers.
                        val serialChar = g.getService(DIS_SERVICE_UUID)?.getCharacteristic(DIS_SERIAL_UUID)
                        if (serialChar != null && g.readCharacteristic(serialChar)) {
                            // The fallback delivers the battery level alone if the serial read
                            // never calls back. If the serial comes back first, the `done` check
                            // turns this post into a no-op.
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (!done.isCompleted) done.complete(ReadResult(level, address, readName(g), null))
                            }, 4000)
                        } else {
                            done.complete(ReadResult(level, address, readName(g), null))
                        }
                    } else {
                        done.complete(ReadResult(null, address, readName(g), "battery read failed ($status)"))
                    }
                }
                else -> {} // a characteristic we don't care about, ignore
            }
        }

        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    // A failed discovery request ends the read here, because onServicesDiscovered
                    // will never follow.
                    BluetoothProfile.STATE_CONNECTED -> if (!g.discoverServices())
                        done.complete(ReadResult(null, address, null, "discovery failed"))
                    // Any disconnect completes the result with an error. If a result has already
                    // landed, this completion is ignored.
                    BluetoothProfile.STATE_DISCONNECTED -> done.complete(
                        ReadResult(null, address, null, "disconnected (status $status)")
                    )
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val ch = g.getService(PavlokProtocol.BATTERY_SERVICE_UUID)
                    ?.getCharacteristic(PavlokProtocol.BATTERY_CHAR_UUID)
                if (ch == null) {
                    done.complete(ReadResult(null, address, readName(g), "no battery service"))
                } else if (!g.readCharacteristic(ch)) {
                    done.complete(ReadResult(null, address, readName(g), "battery read refused"))
                }
            }

            // Two overloads: the newer one passes the value, the older one leaves it on the characteristic.
            override fun onCharacteristicRead(
                g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int
            ) = gotValue(g, characteristic.uuid, value, status)

            // This overload takes the value from the characteristic object, which may be null.
            // gotValue treats null as a failed read.
            override fun onCharacteristicRead(
                g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
            ) = gotValue(g, characteristic.uuid, characteristic.value, status)
        }

        try {
            val gattReady = CompletableDeferred<Unit>()
            // connectGatt runs on the main looper, and `gattReady` is awaited so that `gattRef` is
            // set before any exit path reaches the finally block.
            Handler(Looper.getMainLooper()).post(ReadRunnable(gattRef, device, context, callback, gattReady))
            gattReady.await()
            // Returns only after one path completes `done`: a read result, a failed discovery or
            // read, or a disconnect. Callers bound the wait with withTimeoutOrNull; cancelling it
            // still runs the finally block.
            return done.await()
        } finally {
            // Null only when the posted block never ran, for example when the caller was cancelled
            // while waiting on `gattReady`. Each call sits in its own try, so a failing disconnect
            // still lets close() run.
            gattRef[0]?.let {
                try { it.disconnect() } catch (_: Exception) { }
                try { it.close() } catch (_: Exception) { }
            }
        }
    }

    /** Opens the link for [ReadRunnable]; [state] completes once [ref] holds the BluetoothGatt. */
    fun connectGatt(ref: Array<BluetoothGatt?>, device: BluetoothDevice, context: Context, callback: ReadCallback, state: ReadState) {
        ref[0] = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        state.complete(Unit)
    }

    /**
     * A SecurityException while reading the name becomes null, and the read itself still succeeds.
     */
    private fun readName(g: BluetoothGatt): String? =
        try { g.device.name } catch (e: SecurityException) { null }

    /** The first Pavlok a scan finds within the window, as (address, name), or null. */
    private suspend fun scan(
        adapter: BluetoothAdapter,
        timeoutMs: Long,
        ignore: Set<String> = emptySet()
    ): Pair<String, String?>? {
        val scanner = adapter.bluetoothLeScanner ?: return null
        val done = CompletableDeferred<Pair<String, String?>?>()
        val cb = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "scan failed $errorCode")
                done.complete(null)
            }
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Match by advertised service id OR name.
                // Prefer the scan-record name; fall back to the cached device name.
                val record = result.scanRecord
                val name = record?.deviceName
                    ?: try { result.device.name } catch (e: SecurityException) { null }
                val advertises = record?.serviceUuids?.any { it.uuid == PavlokProtocol.SERVICE_UUID } == true
                val isOwnPavlok = advertises || name?.contains("pavlok", ignoreCase = true) == true
                // Not a Pavlok: leave it alone. Also skip addresses on the ignore list.
                if (!isOwnPavlok) return
                // The ignore list is checked only after the Pavlok match, comparing addresses
                // without regard to case.
                if (ignore.any { it.equals(result.device.address, ignoreCase = true) }) return
                Log.i(TAG, "found ${result.device.address} name='$name'")
                done.complete(Pair(result.device.address, name))
            }
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try { scanner.startScan(null, settings, cb) } catch (e: Exception) {
            Log.w(TAG, "startScan: ${e.message}"); return null
        }
        // A timeout, like onScanFailed, yields null. The scan is stopped on every path that
        // started it.
        val found = withTimeoutOrNull(timeoutMs) { done.await() }
        try { scanner.stopScan(cb) } catch (_: Exception) { }
        return found
    }

    /**
     * Battery check.
     *  1. Try the saved address first.
     *  2. If it didn't answer AND [scanIfMissing], scan for the Pavlok again: it may have a new
     *     address but that doesn't mean it's a different Pavlok.
     *  3. BUT a scan also finds ANY nearby Pavlok, which may be a DIFFERENT one. So before adopting it,
     *     READ it: adopt the new address only when its serial matches [previousSerial] and it reports a
     *     level; otherwise report "found a different one" and keep the saved address.
     */
    suspend fun readOnce(
        context: Context,
        address: String?,
        scanIfMissing: Boolean,
        timeoutMs: Long = 45000,
        ignore: Set<String> = emptySet(),
        previousSerial: String? = null
    ): ReadResult {
        if (!BlePermissions.hasBluetooth(context))
            return ReadResult(null, address, null, "Bluetooth permission missing")
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: return ReadResult(null, address, null, "no Bluetooth on this phone")
        if (!adapter.isEnabled) return ReadResult(null, address, null, "Bluetooth is off")

        // 1) Saved address first (a cheap, direct read).
        val target: String
        val targetName: String?
        if (address != null) {
            target = address
            targetName = null
        } else {
            // No address yet: find the Pavlok by scanning.
            if (!scanIfMissing) return ReadResult(null, null, null, "not set up yet: open Zappy and tap Connect")
            // With no saved address, the first scan hit becomes the target and the direct read
            // below goes to it.
            val first = scan(adapter, 15000, ignore)
                ?: return ReadResult(null, null, null, "Pavlok not found nearby")
            target = first.first
            targetName = first.second
        }
        val direct = withTimeoutOrNull(timeoutMs) { readFrom(context, adapter, target) }
        val result = direct ?: ReadResult(null, target, targetName, "no answer (out of range or asleep)")

        // Done if the level came back, scanning wasn't asked for, or there was no saved address to fall back from.
        if (result.level != null || !scanIfMissing || address == null) {
            return result.copy(name = result.name ?: targetName)
        }

        // Saved address didn't answer: scan to find the Pavlok now. Its address alone can't tell us
        // it's the same Pavlok, so verify the serial: adopt the new address only if it matches.
        val found = scan(adapter, 12000, ignore)
            ?: return result                                        // nothing near, just report the miss
        // If the scan found the saved address itself, the device was only late to answer, so it is
        // read again. If that retry times out, the first miss is reported.
        if (found.first.equals(address, ignoreCase = true))
            return withTimeoutOrNull(timeoutMs) { readFrom(context, adapter, found.first) } ?: result
        // With no stored serial there is no way to prove identity, so the scan hit is only
        // reported, never adopted.
        if (previousSerial == null) {
            return result.copy(
                error = "your Pavlok didn't answer; found a different one",
                candidate = found.first, candidateName = found.second
            )
        }
        val probe = withTimeoutOrNull(timeoutMs) { readFrom(context, adapter, found.first) }
        // Adopt the new address ONLY if this is provably the SAME Pavlok (its stable serial matches), AND answered.
        return if (probe != null && probe.serial != null && probe.serial == previousSerial && probe.level != null) {
            Log.i(TAG, "same Pavlok (serial) at a new address")
            probe.copy(sameDeviceNewAddress = true)  // same Pavlok; honour the move
        } else result.copy(
            error = "your Pavlok didn't answer; found a different one",
            candidate = found.first, candidateName = found.second
        )
    }
}
