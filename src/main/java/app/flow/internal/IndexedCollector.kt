package app.flow.internal

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow

/**
 * Collects flows[index] into the channel as IndexedValue(index, value); the last flow to end
 * closes the channel.
 */
internal class IndexedCollector(
  private val flows: Array<Flow<Any?>>,
  private val index: Int,
  private val liveCount: AtomicInteger,
  private val channel: SendChannel<IndexedValue<Any?>>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      // Each value is tagged with this flow's index so the receiver knows which slot it fills.
      flows[index].collect(SuspendBlock(index, channel))
    } finally {
      // This runs in finally, so a flow that fails or is cancelled still counts down; only the
      // decrement that reaches zero closes the channel.
      if (liveCount.decrementAndGet() == 0) channel.close()
    }
  }
}
