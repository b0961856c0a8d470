package app.flow.internal;

import U2.d_2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class ContextualContinuation implements Continuation, d_2 {

   public final Continuation delegate;
   public final CoroutineContext context;

   public ContextualContinuation(Continuation delegate, CoroutineContext context) {
      this.delegate = delegate;
      this.context = context;
   }

   /**
    * Exposes the delegate as the caller frame only when it is a d_2; otherwise the frame chain
    * ends here.
    */
   public d_2 getCallerFrame() {
      Continuation current = this.delegate;
      d_2 frame;
      if (current instanceof d_2) {
         frame = (d_2)current;
      } else {
         frame = null;
      }

      return frame;
   }

   public CoroutineContext getContext() {
      return this.context;
   }

   /**
    * Resumes the delegate directly, so only getContext differs from the wrapped continuation.
    */
   public void resumeWith(Object result) {
      this.delegate.resumeWith(result);
   }
}
