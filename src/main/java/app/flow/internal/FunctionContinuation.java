package app.flow.internal;

import A.q_2;

import U2.c_2;

import kotlin.coroutines.Continuation;

/**
 * Stores the state of a suspended call to function across its suspension points.
 */
public final class FunctionContinuation extends c_2 {

   public Object saved;
   public q_2 owner;
   public final q_2 function;
   public int label;
   public Object result;

   public FunctionContinuation(q_2 function, Continuation completion) {
      super(completion);
      this.function = function;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit marks this continuation as resumed, so the function's state machine
      // continues from label instead of starting again.
      this.label |= Integer.MIN_VALUE;
      return this.function.e(null, this);
   }
}
