/*
 * A scope coroutine that absorbs a child failing with ChildCancellationException without
 * cancelling itself. Any other child cause cancels this scope.
 */
package app.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.internal.ScopeCoroutine;

public final class FlowCancellationHandler extends ScopeCoroutine {

   @Override
   public final boolean childCancelled(Throwable cause) {
      // The cancel call runs only for other causes, and its result tells the child whether the
      // cause was handled.
      return cause instanceof ChildCancellationException || this.cancelCoroutine(cause);
   }

   public FlowCancellationHandler(Continuation continuation, CoroutineContext context) {
      super(context, continuation);
   }
}
