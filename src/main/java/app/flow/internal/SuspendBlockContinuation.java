/*
 * A continuation frame for SuspendBlock's emit. On resumption it records the result, sets the high
 * bit of label to flag the resume, and calls emit again with a null value and itself.
 */
package app.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendBlockContinuation extends ContinuationImpl {

   public final SuspendBlock body;
   public Object result;
   public int label;

   public SuspendBlockContinuation(SuspendBlock body, Continuation completion) {
      super(completion);
      this.body = body;
   }

   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.body.emit(null, this);
   }
}
