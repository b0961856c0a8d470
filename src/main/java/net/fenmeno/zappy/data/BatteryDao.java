package net.fenmeno.zappy.data;

import kotlin.coroutines.Continuation;

public interface BatteryDao {

   Object insert(BatteryRecord record, Continuation continuation);

   /**
    * Deletes rows strictly older than beforeMs; rows at exactly beforeMs stay.
    */
   Object pruneBefore(long beforeMs, Continuation continuation);

   /**
    * Returns rows strictly newer than sinceMs, oldest first.
    */
   Object since(long sinceMs, Continuation continuation);
}
