package net.fenmeno.zappy.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The local database. Room generates the implementation (AppDatabase_Impl).
 */
@Database(entities = [BatteryRecord::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    /** Room generates the body of this. */
    abstract fun batteryDao(): BatteryDao

    companion object {
        /** The shared instance, built on first use. */
        @Volatile private var instance: AppDatabase? = null

        /**
         * Gets the one shared AppDatabase instance, creating it the first time
         * it's needed. The application context is used so no activity is held on to.
         */
        fun getInstance(context: Context): AppDatabase {
            // Fast path: already built, just hand it back.
            instance?.let { return it }

            // Slow path: lock so two threads can't build two separate instances.
            return synchronized(this) {
                // Checked again under the lock because another thread may have built the instance
                // between the fast-path read and entering synchronized.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "zappy_db"
                )
                    .build()
                    .also { instance = it }
            }
        }
    }
}
