package app.flow.internal;

import kotlinx.coroutines.flow.FlowCollector;

import java.util.concurrent.CancellationException;

/**
 * Thrown to stop collection early; it keeps the collector so the code that catches it can tell
 * which collector aborted.
 */
public final class FlowAbortException extends CancellationException {

   public final transient FlowCollector collector;

   public FlowAbortException(FlowCollector collector) {
      super("Flow was aborted, no more elements needed");
      this.collector = collector;
   }

   // Stack trace is left empty to keep this control-flow exception cheap.
   public Throwable fillInStackTrace() {
      this.setStackTrace(new StackTraceElement[0]);
      return this;
   }
}
