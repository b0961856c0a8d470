/*
 * A continuation frame for a suspending call into a flow collector. When resumed, it stores the
 * result, flags the label and re-enters the collector's emit with a null value and itself.
 */
package app.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.flow.FlowCollector;

public final class FunctionContinuation extends ContinuationImpl {

   public Object saved;
   public FlowCollector owner;
   public final FlowCollector function;
   public int label;
   public Object result;

   public FunctionContinuation(FlowCollector function, Continuation completion) {
      super(completion);
      this.function = function;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The high bit marks that this frame is being resumed rather than freshly entered.
      this.label |= Integer.MIN_VALUE;
      return this.function.emit(null, this);
   }
}
