/*
 * Returns its first argument plus one, ignoring the second.
 */
package app.flow.internal

import kotlin.jvm.internal.Lambda

object IncrementLambda : Lambda<Int>(2), Function2<Int, Any?, Int> {
  override fun invoke(param1: Int, param2: Any?): Int = param1 + 1
}
