package app.events;

/**
 * Whether the constraints of a work request are met right now.
 */
public abstract class ConstraintsState {
}
