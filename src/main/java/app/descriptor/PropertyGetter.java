package app.descriptor;

import app.callback.OnCompletion;

/**
 * Getter side of a property, joining the AlertItem and OnCompletion contracts.
 */
public interface PropertyGetter extends AlertItem, OnCompletion {
}
