package app.flow.internal;

import a3.f_2;

import j3.A_2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import m3.d_2;
import m3.h_2;

/**
 * A channel flow that runs transform on the upstream values; fusing keeps the transform and
 * replaces only the context, capacity and overflow.
 */
public final class TransformedChannelFlow extends d_2 {

   public final f_2 transform;

   public TransformedChannelFlow(f_2 transform, h_2 upstream, CoroutineContext context, int capacity, int overflow) {
      super(upstream, context, capacity, overflow, 1);
      this.transform = transform;
   }

   @Override
   public final d_2 g(CoroutineContext context, int capacity, int overflow) {
      return new TransformedChannelFlow(this.transform, (h_2) this.l, context, capacity, overflow);
   }

   @Override
   public final Object i(m3.i collector, Continuation continuation) {
      // The body runs in a new coroutine scope; its result is turned into Unit unless it
      // suspended.
      Object result = A_2.f(new TransformBody(this, collector, null), continuation);
      return result == CoroutineSingletons.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
   }
}
