package app.flow.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import m3.d_2;
import m3.h_2;

public final class ChannelFlowProducer extends d_2 {

   @Override
   public final d_2 g(CoroutineContext context, int capacity, int overflow) {
      // A fused copy keeps the same upstream and always uses kind 1, whatever kind this instance
      // was built with.
      return new ChannelFlowProducer((h_2) this.l, context, capacity, overflow, 1);
   }

   @Override
   public final h_2 h() {
      return (h_2) this.l;
   }

   /**
    * Collects upstream straight into the collector and turns a finished run into Unit, while a
    * suspended result passes through unchanged.
    */
   @Override
   public final Object i(m3.i collector, Continuation continuation) {
      Object result = ((h_2) this.l).b(collector, continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }

   public ChannelFlowProducer(Object upstream, CoroutineContext context, int capacity, int overflow, int kind) {
      super(upstream, context, capacity, overflow, kind);
   }
}
