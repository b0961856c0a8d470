/*
 * Holds the emit function reference as a shared Function3 value.
 */
package app.flow.internal

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

internal object Emits {
  val emit: Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?> = EmitReference
}
