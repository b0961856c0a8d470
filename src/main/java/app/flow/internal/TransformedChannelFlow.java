/*
 * A channel-flow operator that applies a three-argument transform to an upstream flow. Collecting
 * opens a coroutine scope whose body, TransformBody, receives the transform, the downstream
 * collector and the upstream. Fusing with new buffer settings builds a copy that keeps the same
 * transform and upstream, so only the context, capacity and overflow change.
 */
package app.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.channels.BufferOverflow;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.ChannelFlowOperator;

public final class TransformedChannelFlow extends ChannelFlowOperator {

   public final Function3 transform;

   public TransformedChannelFlow(Function3 transform, Flow upstream, CoroutineContext context, int capacity, BufferOverflow overflow) {
      super(upstream, context, capacity, overflow);
      this.transform = transform;
   }

   @Override
   public final ChannelFlowOperator create(CoroutineContext context, int capacity, BufferOverflow overflow) {
      return new TransformedChannelFlow(this.transform, this.flow, context, capacity, overflow);
   }

   @Override
   public final Object flowCollect(FlowCollector collector, Continuation continuation) {
      // coroutineScope returns only after the body and every child it launched have finished, so
      // collection cannot end while transform work is still running.
      Object result = CoroutineScopeKt.coroutineScope(new TransformBody(this.transform, collector, this.flow), continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }
}
