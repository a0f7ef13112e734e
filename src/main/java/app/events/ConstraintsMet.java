package app.events;

/**
 * All constraints of the request are met.
 */
public final class ConstraintsMet extends ConstraintsState {
    public static final ConstraintsMet INSTANCE = new ConstraintsMet();

    private ConstraintsMet() {
    }
}
