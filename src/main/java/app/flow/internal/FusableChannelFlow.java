/*
 * A flow that can be combined with a coroutine context, a buffer capacity and an overflow policy,
 * giving back the resulting flow.
 */
package app.flow.internal;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface FusableChannelFlow extends Flow {

   Flow fuseWith(CoroutineContext context, int capacity, BufferOverflow overflow);
}
