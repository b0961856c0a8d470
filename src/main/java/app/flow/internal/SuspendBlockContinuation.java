package app.flow.internal;

import U2.c_2;

import kotlin.coroutines.Continuation;

public final class SuspendBlockContinuation extends c_2 {

   public final SuspendBlock body;
   public Object result;
   public int label;

   public SuspendBlockContinuation(SuspendBlock body, Continuation completion) {
      super(completion);
      this.body = body;
   }

   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resumption so body continues from its saved label.
      this.label |= Integer.MIN_VALUE;
      return this.body.e(null, this);
   }
}
