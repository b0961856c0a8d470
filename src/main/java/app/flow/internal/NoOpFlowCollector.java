package app.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import m3.i;

/**
 * Drops each value and returns at once without suspending.
 */
public final class NoOpFlowCollector implements i {

   public static final NoOpFlowCollector INSTANCE = new NoOpFlowCollector();

   public Object e(Object value, Continuation continuation) {
      return Unit.INSTANCE;
   }
}
