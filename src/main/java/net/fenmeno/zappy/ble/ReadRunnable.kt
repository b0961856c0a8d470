package net.fenmeno.zappy.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import kotlinx.coroutines.CompletableDeferred

/** The GATT callback of one read (OneShotReader.readFrom's). */
typealias ReadCallback = BluetoothGattCallback
/** Completed once the connect has run and the shared reference holds the BluetoothGatt. */
typealias ReadState = CompletableDeferred<Unit>

/** Runnable that hands the shared GATT reference, device, context, callback and
 *  pending read state to OneShotReader to open the connection. */
class ReadRunnable(
    private val ref: Array<BluetoothGatt?>,
    private val device: BluetoothDevice,
    private val context: Context,
    private val callback: ReadCallback,
    private val state: ReadState
) : Runnable {
    /**
     * Delegates directly; the shared ref lets the caller see the BluetoothGatt that connectGatt
     * opens.
     */
    override fun run() = OneShotReader.connectGatt(ref, device, context, callback, state)
}
