package app.flow.internal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Gives the array that combineFlowsBody copies the latest values into, or null to pass its own.
 */
internal typealias SnapshotSupplier = () -> Array<Any?>?

/**
 * Receives the collector and the latest value of each flow.
 */
internal typealias CombineFunction = suspend (FlowCollector<Any?>, Array<Any?>) -> Unit
