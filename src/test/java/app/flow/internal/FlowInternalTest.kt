/*
 * Tests two internal flow operators. combineFlowsBody re-emits the combination of both flows'
 * latest values after each new value. TransformedChannelFlow cancels an unfinished transform when
 * the next upstream value arrives.
 */
package app.flow.internal

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class FlowInternalTest {
  @Test
  fun combineFlowsBodyEmitsTheLatestPairAfterEachValue() = runBlocking<Unit> {
    val a = Channel<Any?>()
    val b = Channel<Any?>()
    val pairs = Channel<Any?>(Channel.UNLIMITED)
    // The body runs in a child coroutine; the rendezvous channels make each send wait until the
    // body takes the value.
    launch {
      combineFlowsBody(
        arrayOf(a.consumeAsFlow(), b.consumeAsFlow()), { null },
        { c, v -> c.emit("${v[0]}${v[1]}") }, FlowCollector { pairs.send(it) })
    }
    // No result appears until both flows have a value, so the first receive already sees "1x".
    a.send(1); b.send("x"); assertEquals("1x", pairs.receive())
    a.send(2); assertEquals("2x", pairs.receive())
    b.send("y"); assertEquals("2y", pairs.receive())
    // The body ends once both flows end.
    a.close(); b.close()
  }

  @Suppress("UNCHECKED_CAST")
  @Test
  fun transformedChannelFlowCancelsThePreviousTransform() = runBlocking {
    // Without the cancel, value 1 would also reach its second emit (10).
    val transform: suspend FlowCollector<Any?>.(Any?) -> Unit = { emit(it); yield(); emit(it as Int * 10) }
    val flow = TransformedChannelFlow(
      transform as Function3<Any?, Any?, Any?, Any?>, flowOf(1, 2),
      EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND) as Flow<Any?>
    // 1 is emitted, its transform yields, and the arrival of 2 cancels it before 10; the transform
    // for 2 runs to both emits.
    assertEquals(listOf<Any?>(1, 2, 20), flow.toList())
  }
}
