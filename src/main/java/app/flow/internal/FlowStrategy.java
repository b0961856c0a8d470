/*
 * An abstract policy that says, per mode, whether it applies and which continuations it takes.
 */
package app.flow.internal;

import kotlin.coroutines.Continuation;

public abstract class FlowStrategy {

   public abstract boolean isEligible(Mode mode);

   public abstract Continuation[] takeContinuations(Mode mode);
}
