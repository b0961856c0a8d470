package net.fenmeno.zappy.ble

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
