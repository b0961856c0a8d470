package net.fenmeno.zappy.ble

/**
 * Commands that the app can send to a Pavlok.
 */
sealed class PavlokCommand {
    /**
     * Intensity and brightness values are passed unchanged, with no range check here.
     */
    data class Beep(val intensity: Int) : PavlokCommand()
    data class Vibrate(val intensity: Int) : PavlokCommand()
    data class Zap(val intensity: Int) : PavlokCommand()
    data class Led(val brightness: Int) : PavlokCommand()
}
