package net.fenmeno.zappy.ble

/**
 * Result of a single one-shot BLE read.
 */
data class ReadResult(
    val level: Int?,
    val address: String?,
    val name: String?,
    val error: String?,
    val candidate: String? = null,
    /** Device name of the candidate. */
    val candidateName: String? = null,
    val serial: String? = null,
    val sameDeviceNewAddress: Boolean = false
)
