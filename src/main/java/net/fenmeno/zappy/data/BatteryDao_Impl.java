package net.fenmeno.zappy.data;

import A.U_2;

import B3.l_2;

import S1.E_2;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.e_2;
import androidx.room.g_2;
import androidx.room.r_2;
import androidx.room.v_2;
import androidx.room.x_2;
import androidx.room.y_2;

import j3.A_2;
import j3.G_2;
import j3.T_2;
import j3.a_2;
import j3.i0_2;
import j3.o0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import r.i;

public final class BatteryDao_Impl implements BatteryDao {

   private final r_2 __db;
   private final g_2 __insertionAdapterOfBatteryRecord;
   private final x_2 __preparedStmtOfPruneBefore;


   public BatteryDao_Impl(r_2 database) {
      this.__db = database;
      this.__insertionAdapterOfBatteryRecord = new g_2(database) {
         @Override
         public String createQuery() {
            // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid; INSERT OR
            // ABORT fails on a duplicate non-zero id.
            return "INSERT OR ABORT INTO `battery_history` (`id`,`timestampMs`,`level`,`isCharging`) VALUES (nullif(?, 0),?,?,?)";
         }

         @Override
         public void bind(K1.g_2 statement, Object entity) {
            bind(statement, (BatteryRecord) entity);
         }

         public void bind(K1.g_2 statement, BatteryRecord record) {
            statement.W(record.getId(), 1);
            statement.W(record.getTimestampMs(), 2);
            // Columns are bound by position 1 to 4, in the same order as the INSERT column list.
            statement.W(record.getLevel(), 3);
            long charging;
            // SQLite has no boolean type, so charging is stored as 1 or 0.
            if (record.isCharging()) {
               charging = 1L;
            } else {
               charging = 0L;
            }

            statement.W(charging, 4);
         }
      };
      this.__preparedStmtOfPruneBefore = new x_2(database) {
         @Override
         public String createQuery() {
            return "DELETE FROM battery_history WHERE timestampMs < ?";
         }
      };
   }

   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   @Override
   public Object insert(BatteryRecord record, Continuation continuation) {
      return e_2.b(this.__db, new Callable<Unit>() {
         public Unit call() {
            // The insert runs in its own transaction, and endTransaction in the finally block
            // rolls it back if insert throws.
            BatteryDao_Impl.this.__db.beginTransaction();

            Unit result;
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
      return e_2.b(this.__db, new Callable<Unit>() {
         public Unit call() {
            // The shared statement is always released in the outer finally, even if beginning or
            // ending the transaction throws.
            K1.g_2 statement = BatteryDao_Impl.this.__preparedStmtOfPruneBefore.acquire();
            statement.W(beforeMs, 1);

            Unit result;
            try {
               BatteryDao_Impl.this.__db.beginTransaction();

               try {
                  statement.C();
                  BatteryDao_Impl.this.__db.setTransactionSuccessful();
                  result = Unit.INSTANCE;
               } finally {
                  BatteryDao_Impl.this.__db.endTransaction();
               }
            } finally {
               BatteryDao_Impl.this.__preparedStmtOfPruneBefore.release(statement);
            }

            return result;
         }
      }, continuation);
   }

   @Override
   public Object since(long sinceMs, Continuation continuation) {
      try {
         // The 1 is the number of bind arguments, matching the single ? placeholder.
         v_2 _statement = v_2.b("SELECT * FROM battery_history WHERE timestampMs > ? ORDER BY timestampMs ASC", 1);
         _statement.W(sinceMs, 1);
         CancellationSignal signal = new CancellationSignal();
         r_2 db = this.__db;
         Callable<List<BatteryRecord>> callable = new Callable<List<BatteryRecord>>() {
            public List<BatteryRecord> call() {
               Cursor cursor = l_2.H(BatteryDao_Impl.this.__db, _statement);

               ArrayList<BatteryRecord> list;
               try {
                  int idIndex = B3.d_2.C(cursor, "id");
                  int timestampIndex = B3.d_2.C(cursor, "timestampMs");
                  int levelIndex = B3.d_2.C(cursor, "level");
                  int chargingIndex = B3.d_2.C(cursor, "isCharging");
                  // The list is sized to the cursor's row count so it never has to grow while rows
                  // are read.
                  list = new ArrayList<>(cursor.getCount());

                  while(cursor.moveToNext()) {
                     long id = cursor.getLong(idIndex);
                     long timestampMs = cursor.getLong(timestampIndex);
                     int level = cursor.getInt(levelIndex);
                     boolean charging;
                     // Any non-zero stored value reads back as charging.
                     if (cursor.getInt(chargingIndex) != 0) {
                        charging = true;
                     } else {
                        charging = false;
                     }

                     list.add(new BatteryRecord(id, timestampMs, level, charging));
                  }
               } finally {
                  // Closing the cursor and releasing the statement happen even if reading a row
                  // throws.
                  cursor.close();
                  _statement.h();
               }

               return list;
            }
         };
         Object result;
         // Inside an open transaction the query runs synchronously on this thread, so it sees the
         // transaction's own uncommitted writes.
         if (db.isOpenInternal() && db.inTransaction()) {
            result = callable.call();
         } else {
            i.c(continuation.getContext().get(y_2.h));
            // The query dispatcher is created once per database and cached in its backing field map.
            Map<String, Object> backingFieldMap = db.getBackingFieldMap();
            Object dispatcher = backingFieldMap.get("QueryDispatcher");
            if (dispatcher == null) {
               Executor queryExecutor = db.getQueryExecutor();
               dispatcher = new T_2(queryExecutor);
               // Later queries reuse this cached dispatcher instead of wrapping the executor
               // again.
               backingFieldMap.put("QueryDispatcher", dispatcher);
            }
            CoroutineContext queryContext = (j3.v_2) dispatcher;
            j3.g_2 cancellable = new j3.g_2(1, E_2.D(continuation));
            cancellable.q();
            androidx.room.d_2 block = new androidx.room.d_2(callable, cancellable, null);
            EmptyCoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;
            // These constant flag checks always pick the empty context and start mode 1, so the
            // throw and the i0_2 branch never run.
            if ((2 & 1) != 0) {
               queryContext = emptyContext;
            }
            int startMode;
            if ((2 & 2) != 0) {
               startMode = 1;
            } else {
               startMode = 0;
            }
            // If the merged context has no interceptor, the default dispatcher is added so the
            // block does not run unconfined.
            CoroutineContext launchContext = A_2.i(emptyContext, queryContext, true);
            q3.d_2 defaultDispatcher = G_2.a;
            if (launchContext != defaultDispatcher && launchContext.get(ContinuationInterceptor.Key) == null) {
               launchContext = launchContext.plus(defaultDispatcher);
            }
            if (startMode == 0) {
               throw null;
            }
            a_2 job;
            if (startMode == 2) {
               job = new i0_2(launchContext, block);
            } else {
               job = new o0(launchContext, true);
            }
            job.j0(startMode, job, block);
            // Cancelling the waiting caller also cancels the query job, through the cancellation
            // signal.
            cancellable.s(new U_2(signal, 18, job));
            result = cancellable.p();
         }
         return result;
      } catch (Throwable thrown) {
         // Checked exceptions from the query are rethrown unchanged instead of being wrapped.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception from callable.call() without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast lets a checked Throwable escape without being declared; the method
      // never returns normally.
      throw (T) thrown;
   }
}
