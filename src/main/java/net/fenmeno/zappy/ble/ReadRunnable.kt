package net.fenmeno.zappy.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import kotlin.jvm.internal.Ref

/** Runnable that hands the shared GATT reference, device, context, callback and
 *  pending read state to OneShotReader to open the connection. */
class ReadRunnable(
    private val ref: Ref.ObjectRef<BluetoothGatt?>,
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
