package app.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import o3.r_2;

public final class FlowCancellationHandler extends r_2 {

   @Override
   public final boolean C(Throwable cause) {
      boolean handled;
      if (cause instanceof ChildCancellationException) {
         handled = true;
      } else {
         handled = this.x(cause);
      }

      return handled;
   }

   public FlowCancellationHandler(Continuation continuation, CoroutineContext context) {
      super(continuation, context);
   }
}
