package net.fenmeno.zappy.ble

import java.util.UUID

/**
 * UUIDs for the Pavlok control service.
 *
 * Control characteristic write PAYLOAD FORMAT is NOT YET CONFIRMED.
 * Set COMMANDS_VERIFIED = true after validating against hardware.
 */
object PavlokProtocol {

    // ── Control service ─────────────────────────────────────────────────────────
    val SERVICE_UUID: UUID         = UUID.fromString("156e1000-a300-4fea-897b-86f698d74461")
    /**
     * The control characteristics share the service base and differ only in the low 16 bits of the
     * first field, 0x1001 to 0x1004.
     */
    val CHAR_VIBRATE: UUID         = UUID.fromString("156e1001-a300-4fea-897b-86f698d74461")
    val CHAR_BEEP: UUID            = UUID.fromString("156e1002-a300-4fea-897b-86f698d74461")
    val CHAR_ZAP: UUID             = UUID.fromString("156e1003-a300-4fea-897b-86f698d74461")
    val CHAR_LED: UUID             = UUID.fromString("156e1004-a300-4fea-897b-86f698d74461")

    // ── Battery service (standard BLE) ──────────────────────────────────────────
    val BATTERY_SERVICE_UUID:      UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    /**
     * 16-bit SIG UUIDs expanded onto the Bluetooth base UUID; the value read is one byte of
     * percent.
     */
    val BATTERY_CHAR_UUID:         UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

    // ── Device Information service (standard BLE) ────────────────────────────────
    val DIS_SERVICE_UUID:          UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
    /**
     * Read as a UTF-8 string and stored as modelNumber in the connected state.
     */
    val DIS_MODEL_CHAR_UUID:        UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")

    // ── Safety limits ────────────────────────────────────────────────────────────
    /** Max zap intensity allowed when COMMANDS_VERIFIED = false. */
    const val DEFAULT_MAX_ZAP_INTENSITY: Int = 50

    /**
     * Set to true ONLY after confirming the correct write payload format for each
     * control characteristic.
     */
    const val COMMANDS_VERIFIED: Boolean = false
}
