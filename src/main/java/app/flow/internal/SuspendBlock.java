/*
 * Forwards each value of one flow into a channel shared by all the flows, tagged with that flow's
 * index; IndexedCollector gives one of these to each flow it collects. emit runs as a resumable
 * state machine over frame.label. Label 0 sends, label 1 carries on after a suspended send, and
 * label 2 returns after a suspended yield. Each suspension returns COROUTINE_SUSPENDED, and the
 * frame records which step comes next.
 */
package app.flow.internal;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.IndexedValue;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.YieldKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Sends each value to the channel as IndexedValue(index, value), then yields so the other flows
 * get a turn. SuspendBlockContinuation keeps its state across the two suspension points.
 */
public final class SuspendBlock implements FlowCollector {

   public final int index;
   public final SendChannel channel;

   public SuspendBlock(int index, SendChannel channel) {
      this.index = index;
      this.channel = channel;
   }

   public Object emit(Object value, Continuation continuation) {
      SuspendBlockContinuation frame;
      // A frame whose label has the sign bit set is being resumed, so the bit is cleared and its
      // step is reused; a fresh call gets a new frame.
      if (continuation instanceof SuspendBlockContinuation
            && (((SuspendBlockContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
         frame = (SuspendBlockContinuation) continuation;
         frame.label -= Integer.MIN_VALUE;
      } else {
         frame = new SuspendBlockContinuation(this, continuation);
      }
      Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      switch (frame.label) {
         case 0:
            // This rethrows a failure delivered on resumption. The label is set to 1 before send,
            // so a resume after a suspended send lands in case 1 and goes on to yield without
            // sending again.
            ResultKt.throwOnFailure(frame.result);
            frame.label = 1;
            if (this.channel.send(new IndexedValue(this.index, value), frame) == suspended) {
               return suspended;
            }
            break;
         case 1:
            ResultKt.throwOnFailure(frame.result);
            break;
         case 2:
            ResultKt.throwOnFailure(frame.result);
            return Unit.INSTANCE;
         default:
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
      }
      // With label 2 set before yield, a resume after the yield returns Unit at once and the value
      // is not sent twice.
      frame.label = 2;
      if (YieldKt.yield(frame) == suspended) {
         return suspended;
      }
      return Unit.INSTANCE;
   }
}
