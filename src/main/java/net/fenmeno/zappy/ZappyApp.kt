package net.fenmeno.zappy

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on demand, so BatteryCheck and ChargeReminder can schedule work
 * wherever the startup provider does not run.
 */
class ZappyApp : Application(), Configuration.Provider {
    /**
     * A default configuration, with no custom factory or executor set.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
