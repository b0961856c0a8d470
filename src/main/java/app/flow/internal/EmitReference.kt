/*
 * Exposes FlowCollector.emit as a plain three-argument function whose last argument is the
 * continuation, so the suspending emit can be called without a suspend call site.
 */
package app.flow.internal

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.FlowCollector

object EmitReference : FunctionReferenceImpl(
  3, FlowCollector::class.java, "emit",
  "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0
), Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> {
  // Calls the suspending emit with an explicit continuation.
  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: FlowCollector<Any?>, p2: Any?, p3: Continuation<Unit>): Any? =
    (FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>)
      .invoke(p1, p2, p3)
}
