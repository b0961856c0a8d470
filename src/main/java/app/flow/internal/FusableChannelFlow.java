package app.flow.internal;

import kotlin.coroutines.CoroutineContext;

import m3.h_2;

public interface FusableChannelFlow extends h_2 {

   /**
    * Returns a flow that merges this one with the given context, capacity and overflow.
    */
   h_2 fuseWith(CoroutineContext context, int capacity, int overflow);
}
