package net.fenmeno.zappy.ble

/**
 * Externally-visible connection state, for UI status display.
 * A simplified projection: just what the user needs to see
 * ("connected / connecting / not found / etc.").
 */
sealed class BleState {
    /** Initial state, before any scan */
    object Idle : BleState()

    /** Runtime BLE permission not granted */
    object PermissionMissing : BleState()

    /** System Bluetooth toggle is off */
    object BluetoothOff : BleState()

    /** Scan running, no Pavlok seen yet */
    object Scanning : BleState()

    /** Connecting to a specific device */
    data class Connecting(val deviceAddress: String) : BleState()

    /** Connected and ready to send commands */
    data class Connected(
        val deviceAddress: String,
        val deviceName: String,
        val batteryLevel: Int?,
        val isCharging: Boolean,
        /** DIS Model Number String; may be null. */
        val modelNumber: String?
    ) : BleState()

    /** Waiting before the next connect attempt */
    data class Retrying(
        val attempt: Int,
        val retryAtMs: Long,
        val why: String
    ) : BleState()

    /** Device not found; devicesSeen counts the devices the scan saw */
    data class NotFound(val devicesSeen: Int) : BleState()

    /** Monitoring paused for the given reason */
    data class Paused(val why: String) : BleState()

    /** Disconnected, with the reason */
    data class Disconnected(val deviceAddress: String, val reason: String) : BleState()

    /** Error with a message for the user */
    data class Error(val message: String) : BleState()
}
