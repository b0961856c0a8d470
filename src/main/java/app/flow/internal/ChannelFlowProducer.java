/*
 * A channel-flow operator with no transform of its own. Collecting it collects the upstream flow
 * straight into the given collector. Fusing it with a new context, capacity or overflow policy
 * through create yields another producer over the same upstream. dropChannelOperators hands back
 * the bare upstream so the channel layer can be bypassed.
 */
package app.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.ChannelFlowOperator;

public final class ChannelFlowProducer extends ChannelFlowOperator {

   @Override
   public final ChannelFlowOperator create(CoroutineContext context, int capacity, BufferOverflow overflow) {
      // A fused copy keeps the same upstream.
      return new ChannelFlowProducer(this.flow, context, capacity, overflow);
   }

   @Override
   public final Flow dropChannelOperators() {
      // Returns the raw upstream, so this wrapper's context and buffer settings no longer apply to
      // it.
      return this.flow;
   }

   @Override
   public final Object flowCollect(FlowCollector collector, Continuation continuation) {
      Object result = this.flow.collect(collector, continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   public ChannelFlowProducer(Flow upstream, CoroutineContext context, int capacity, BufferOverflow overflow) {
      super(upstream, context, capacity, overflow);
   }
}
