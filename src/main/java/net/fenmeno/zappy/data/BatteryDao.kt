/*
 * Adds readings, deletes those before a time, lists those since one.
 */
package net.fenmeno.zappy.data

interface BatteryDao {

   suspend fun insert(record: BatteryRecord)

   suspend fun pruneBefore(beforeMs: Long)

   suspend fun since(sinceMs: Long): List<BatteryRecord>
}
