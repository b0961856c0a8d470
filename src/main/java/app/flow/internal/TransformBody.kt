package app.flow.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collects the upstream; each new value cancels the transform of the previous one, waits for it
 * to end, then runs the transform for the new value in a child of the scope.
 */
internal class TransformBody(
  private val transform: suspend FlowCollector<Any?>.(Any?) -> Unit,
  private val collector: FlowCollector<Any?>,
  private val upstream: Flow<Any?>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    var previous: Job? = null
    upstream.collect { value ->
      previous?.apply {
        // The old transform is cancelled and joined before the new one starts, so two transforms
        // never emit to the collector at once.
        cancel(ChildCancellationException("Child of the scoped flow was cancelled"))
        join()
      }
      // UNDISPATCHED runs the transform in place until its first suspension.
      previous = scope.launch(start = CoroutineStart.UNDISPATCHED) { collector.transform(value) }
    }
  }
}
