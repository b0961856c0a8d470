/*
 * Provides one shared continuation with an empty context. resumeWith drops every result, so
 * completing through it has no effect, whether with a value or an exception.
 */
package app.flow.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

public final class EmptyContinuation implements Continuation {

   public static final EmptyContinuation INSTANCE = new EmptyContinuation();

   public CoroutineContext getContext() {
      return EmptyCoroutineContext.INSTANCE;
   }

   public void resumeWith(Object result) {
   }
}
