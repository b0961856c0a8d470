package app.flow.internal;

/**
 * What a FlowStrategy is asked about: the flow that owns the slot.
 */
public interface Mode {
}
