/*
 * A shared collector that discards every emitted value and returns Unit at once without
 * suspending, so collecting into it just runs the upstream.
 */
package app.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class NoOpFlowCollector implements FlowCollector {

   public static final NoOpFlowCollector INSTANCE = new NoOpFlowCollector();

   public Object emit(Object value, Continuation continuation) {
      return Unit.INSTANCE;
   }
}
