package app.flow.internal;

import java.util.concurrent.CancellationException;

/**
 * A cancellation signal that FlowCancellationHandler always treats as handled.
 */
public final class ChildCancellationException extends CancellationException {

   // Stack trace is left empty to keep this control-flow exception cheap.
   public Throwable fillInStackTrace() {
      this.setStackTrace(new StackTraceElement[0]);
      return this;
   }

   public ChildCancellationException(String message) {
      super(message);
   }
}
