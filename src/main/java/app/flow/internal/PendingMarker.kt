package app.flow.internal

/**
 * Stands in a slot that has no value yet; compared by identity.
 */
internal object PendingMarker
