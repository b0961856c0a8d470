/*
 * Combines the latest values of several flows: one coroutine per flow feeds a shared indexed
 * channel, and this loop stores each value in results, then calls combiner once every slot has
 * been filled. Buffered values are drained without suspending, so several updates can fold into
 * one combine call.
 */
package app.flow.internal

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.combineFlowsBody(
  flows: Array<Flow<Any?>>,
  snapshot: SnapshotSupplier,
  combiner: CombineFunction,
  collector: FlowCollector<Any?>
) {
  val size = flows.size
  if (size == 0) return
  val results = arrayOfNulls<Any>(size)
  results.fill(PendingMarker)
  val channel = Channel<IndexedValue<Any?>>(size)
  val liveCount = AtomicInteger(size)
  for (index in 0 until size) {
    launch(block = IndexedCollector(flows, index, liveCount, channel))
  }
  // A slot whose entry equals version was already updated in this batch, so bumping version starts
  // a new batch without clearing the array.
  val versions = ByteArray(size)
  var version: Byte = 1
  var notInitializedCount = size
  while (true) {
    // Ends once the channel is closed and drained.
    var current: IndexedValue<Any?>? = channel.receiveCatching().getOrNull() ?: return
    while (current != null) {
      val (i, v) = current
      val previous = results[i]
      results[i] = v
      if (previous == PendingMarker) notInitializedCount--
      // A second value from the same flow closes the current batch.
      if (versions[i] == version) break
      versions[i] = version
      current = channel.tryReceive().getOrNull()
    }
    if (notInitializedCount == 0) {
      val m = snapshot.invoke()
      if (m == null) {
        combiner(collector, results)
      } else {
        results.copyInto(m)
        combiner(collector, m)
      }
    }
    version = version.inc()
  }
}
