/*
 * Pairs a coroutine context with a throwable, so code holding the context can also reach that
 * cause. Lookups, key removal, folds and plus all go to the wrapped context. That means any
 * context they return is a plain one without the cause.
 */
package app.flow.internal;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

// Carries a cause while delegating every context operation to the wrapped context.
public final class CoroutineContextWithCause implements CoroutineContext {

   /**
    * No context operation ever reads this field, so it can only be reached through this type
    * directly.
    */
   public final Throwable cause;
   public final CoroutineContext context;

   public CoroutineContextWithCause(CoroutineContext context, Throwable cause) {
      this.cause = cause;
      this.context = context;
   }

   public Element get(Key key) {
      return this.context.get(key);
   }

   public CoroutineContext minusKey(Key key) {
      return this.context.minusKey(key);
   }

   @Override
   public Object fold(Object initial, Function2 operation) {
      return this.context.fold(initial, operation);
   }

   public CoroutineContext plus(CoroutineContext other) {
      return this.context.plus(other);
   }
}
