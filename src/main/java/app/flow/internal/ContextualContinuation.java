package app.flow.internal;

import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class ContextualContinuation implements Continuation, CoroutineStackFrame {

   public final Continuation delegate;
   public final CoroutineContext context;

   public ContextualContinuation(Continuation delegate, CoroutineContext context) {
      this.delegate = delegate;
      this.context = context;
   }

   /**
    * Exposes the delegate as the caller frame only when it is a CoroutineStackFrame; otherwise the frame chain
    * ends here.
    */
   public CoroutineStackFrame getCallerFrame() {
      return this.delegate instanceof CoroutineStackFrame ? (CoroutineStackFrame)this.delegate : null;
   }

   public StackTraceElement getStackTraceElement() {
      return null;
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
