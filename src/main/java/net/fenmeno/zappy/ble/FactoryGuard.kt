package net.fenmeno.zappy.ble

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

// Factory backstop: stimulation commands are never sent. Each attempt is
// recorded in a local list and logged with MARK, and block() returns false.
object FactoryGuard {
    const val TAG = "ZappyFactory"
    const val MARK = "ZAPPY-FACTORY-BLOCKED"

    private val tried = ArrayList<String>()

    fun describe(cmd: PavlokCommand): String = when (cmd) {
        is PavlokCommand.Vibrate -> "vibrate ${cmd.intensity}"
        is PavlokCommand.Beep -> "beep ${cmd.intensity}"
        is PavlokCommand.Zap -> "zap ${cmd.intensity}"
        is PavlokCommand.Led -> "led ${cmd.brightness}"
    }

    fun block(cmd: PavlokCommand): Boolean {
        // Holding the lock on the list itself keeps concurrent adds from corrupting the ArrayList
        // and matches the lock used by attempts.
        synchronized(tried) { tried.add(describe(cmd)) }
        // The attempt stays local, in the in-memory list and the log only
        try { Log.e(TAG, "$MARK ${describe(cmd)}") } catch (_: Throwable) { /* JVM tests: no-op */ }
        // Every call reports the command as not sent, so callers treat it as blocked even after it
        // was recorded.
        return false
    }

    /**
     * The getter returns a snapshot copy taken under the lock, so callers can iterate while other
     * threads keep recording.
     */
    val attempts: List<String>
        get() = synchronized(tried) { tried.toList() }

    fun clearForTest() { synchronized(tried) { tried.clear() } }

    // ---------------- gate decision (pure, JVM-testable) ----------------

    fun decide(deviceAllowed: Boolean, factoryActivationString: String?): Boolean =
        deviceAllowed || factoryActivationString?.trim() == "1"

    /**
     * Any single match is enough, so "generic_x86" as fingerprint or "ranchu" as hardware each
     * returns true.
     */
    fun isEmulator(fingerprint: String, hardware: String, product: String): Boolean =
        fingerprint.startsWith("generic") ||
            fingerprint.contains("emulator") ||
            fingerprint.contains("sdk_gphone") ||
            hardware.contains("ranchu") ||
            hardware.contains("goldfish") ||
            product.startsWith("sdk") ||
            product.contains("emulator")

    fun isFactory(context: Context): Boolean {
        // A missing setting, or a failure reading it, becomes null, and only the value "1" after
        // trimming counts as activation.
        val factoryActivationString = try {
            Settings.Global.getString(context.contentResolver, "zappy_factory")
        } catch (_: Exception) { null }
        return decide(
            isEmulator(Build.FINGERPRINT ?: "", Build.HARDWARE ?: "", Build.PRODUCT ?: ""),
            factoryActivationString
        )
    }

}
