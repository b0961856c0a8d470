/*
 * A Room-backed BatteryDao over the battery_history table, whose rows hold an id, a millisecond
 * timestamp, a level and a charging flag. Every operation is a suspend call that hands a Callable
 * to CoroutinesRoom.execute. insert and pruneBefore each open an explicit transaction, while since
 * runs a plain read and maps cursor rows into BatteryRecord objects ordered by timestamp. The
 * insertion adapter and the delete statement are built once in the constructor and reused on every
 * call against the same database.
 */
package net.fenmeno.zappy.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class BatteryDao_Impl implements BatteryDao {

   private final RoomDatabase __db;
   private final EntityInsertionAdapter __insertionAdapterOfBatteryRecord;
   private final SharedSQLiteStatement __preparedStmtOfPruneBefore;


   public BatteryDao_Impl(RoomDatabase database) {
      this.__db = database;
      this.__insertionAdapterOfBatteryRecord = new EntityInsertionAdapter(database) {
         @Override
         public String createQuery() {
            // nullif(?, 0) binds NULL in place of an id of 0, leaving the key for the database to
            // pick. OR ABORT makes a constraint clash, such as a reused id, fail the statement.
            return "INSERT OR ABORT INTO `battery_history` (`id`,`timestampMs`,`level`,`isCharging`) VALUES (nullif(?, 0),?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Object entity) {
            // Bridges the untyped adapter callback to the typed overload below, so an entity that
            // is not a BatteryRecord fails the cast.
            bind(statement, (BatteryRecord) entity);
         }

         public void bind(SupportSQLiteStatement statement, BatteryRecord record) {
            // Parameter indexes follow the column list of the INSERT: 1 id, 2 timestampMs, 3
            // level, 4 isCharging.
            statement.bindLong(1, record.getId());
            statement.bindLong(2, record.getTimestampMs());
            statement.bindLong(3, record.getLevel());
            // SQLite has no boolean type, so charging is stored as 1 and not charging as 0.
            statement.bindLong(4, record.isCharging() ? 1L : 0L);
         }
      };
      // A single shared DELETE statement. pruneBefore pairs every acquire with a release so the
      // statement can be handed out again.
      this.__preparedStmtOfPruneBefore = new SharedSQLiteStatement(database) {
         @Override
         public String createQuery() {
            // Rows strictly older than the cutoff are removed, so a row stamped exactly at the
            // cutoff is kept.
            return "DELETE FROM battery_history WHERE timestampMs < ?";
         }
      };
   }

   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   @Override
   public Object insert(BatteryRecord record, Continuation continuation) {
      // true runs the callable in Room's transaction context. The caller suspends until the insert
      // finishes and then gets Unit.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         public Unit call() {
            BatteryDao_Impl.this.__db.beginTransaction();

            Unit result;
            // The insert commits only if setTransactionSuccessful runs. If the insert throws,
            // endTransaction rolls it back and the exception reaches the caller.
            try {
               BatteryDao_Impl.this.__insertionAdapterOfBatteryRecord.insert(record);
               BatteryDao_Impl.this.__db.setTransactionSuccessful();
               result = Unit.INSTANCE;
            } finally {
               BatteryDao_Impl.this.__db.endTransaction();
            }

            return result;
         }
      }, continuation);
   }

   @Override
   public Object pruneBefore(final long beforeMs, Continuation continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         public Unit call() {
            SupportSQLiteStatement statement = BatteryDao_Impl.this.__preparedStmtOfPruneBefore.acquire();
            // The cutoff is bound before the transaction begins. With a cutoff of 5000, every row
            // stamped below 5000 ms goes.
            statement.bindLong(1, beforeMs);

            Unit result;
            try {
               BatteryDao_Impl.this.__db.beginTransaction();

               try {
                  // The deleted-row count is ignored, and deleting no rows is not an error.
                  statement.executeUpdateDelete();
                  BatteryDao_Impl.this.__db.setTransactionSuccessful();
                  result = Unit.INSTANCE;
               } finally {
                  BatteryDao_Impl.this.__db.endTransaction();
               }
            } finally {
               // The outer finally returns the statement even when the delete or the transaction
               // throws.
               BatteryDao_Impl.this.__preparedStmtOfPruneBefore.release(statement);
            }

            return result;
         }
      }, continuation);
   }

   @Override
   public Object since(long sinceMs, Continuation continuation) {
      try {
         // Takes a pooled query object sized for one argument. The callable releases it after
         // reading the cursor.
         RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM battery_history WHERE timestampMs > ? ORDER BY timestampMs ASC", 1);
         _statement.bindLong(1, sinceMs);
         // Room cancels this signal if the calling coroutine is cancelled while the read runs.
         CancellationSignal signal = new CancellationSignal();
         Callable<List<BatteryRecord>> callable = new Callable<List<BatteryRecord>>() {
            public List<BatteryRecord> call() {
               // false asks for the cursor as is, rather than an in-memory copy.
               Cursor cursor = DBUtil.query(BatteryDao_Impl.this.__db, _statement, false, null);

               ArrayList<BatteryRecord> list;
               try {
                  // Column indexes are resolved once before the loop. A missing column throws
                  // instead of yielding -1.
                  int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                  int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestampMs");
                  int levelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "level");
                  int chargingIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isCharging");
                  // The list is presized to the row count. An empty result gives an empty list,
                  // never null.
                  list = new ArrayList<>(cursor.getCount());

                  while(cursor.moveToNext()) {
                     long id = cursor.getLong(idIndex);
                     long timestampMs = cursor.getLong(timestampIndex);
                     int level = cursor.getInt(levelIndex);
                     // Any nonzero stored value reads back as charging, which matches the 1 or 0
                     // written by insert.
                     boolean charging = cursor.getInt(chargingIndex) != 0;
                     list.add(new BatteryRecord(id, timestampMs, level, charging));
                  }
               } finally {
                  // The cursor is closed and the query returned to its pool even if mapping a row
                  // throws.
                  cursor.close();
                  _statement.release();
               }

               return list;
            }
         };
         // false runs the read outside a transaction. For example, since(1000) returns only
         // records stamped after 1000 ms, oldest first.
         return CoroutinesRoom.execute(this.__db, false, signal, callable, continuation);
      } catch (Throwable thrown) {
         // Anything thrown while preparing or running the query is rethrown as the same throwable,
         // not wrapped in another exception.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception from callable.call() without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the throwable passes through as is. The
      // RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }
}
