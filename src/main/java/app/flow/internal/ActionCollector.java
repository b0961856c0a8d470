/*
 * Forwards each value emitted by a flow into a send channel. Each emit suspends for as long as
 * that channel's send suspends.
 */
package app.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.channels.SendChannel;

import kotlinx.coroutines.flow.FlowCollector;

public final class ActionCollector implements FlowCollector {

   public final SendChannel action;

   public ActionCollector(SendChannel action) {
      this.action = action;
   }

   public Object emit(Object value, Continuation continuation) {
      Object result = this.action.send(value, continuation);
      // The suspension marker is passed through unchanged, and a send that has completed is
      // reported as Unit.
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }
}
