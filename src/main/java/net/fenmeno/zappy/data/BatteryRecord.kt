package net.fenmeno.zappy.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One logged reading: battery percentage + whether the phone was charging, at a point in time.
 *
 * @Entity maps this data class to a row in battery_history.
 */
@Entity(tableName = "battery_history")
data class BatteryRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,  // Room assigns
    val timestampMs: Long,   // time of the reading, in milliseconds
    val level: Int,          // battery percentage
    val isCharging: Boolean  // did the system report it as plugged in?
)
