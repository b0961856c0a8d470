package app.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import l3.u_2;

import m3.i;

public final class ActionCollector implements i {

   public final u_2 action;

   public ActionCollector(u_2 action) {
      this.action = action;
   }

   /**
    * Passes the value to the action and reports Unit unless the action suspended, in which case
    * the suspend marker is passed through.
    */
   public Object e(Object value, Continuation continuation) {
      Object result = this.action.p(continuation, value);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }
}
