package app.loader;

import androidx.lifecycle.X_2;
import androidx.lifecycle.t_2;

/**
 * Creates a {@link ViewModelHolder} for a lifecycle owner.
 */
@SuppressWarnings("rawtypes")
public abstract class ViewModelHelper {
    public static ViewModelHolder createViewModelHolder(t_2 owner) {
        // The owner must also be an X_2, or this cast throws ClassCastException.
        X_2 previous = (X_2) owner;
        return new ViewModelHolder(owner, previous.getViewModelStore());
    }
}
