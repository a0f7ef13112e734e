package app.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * Creates a {@link ViewModelHolder} for a lifecycle owner.
 */
@SuppressWarnings("rawtypes")
public abstract class ViewModelHelper {
    public static ViewModelHolder createViewModelHolder(LifecycleOwner owner) {
        // The owner must also be a ViewModelStoreOwner, or this cast throws ClassCastException.
        ViewModelStoreOwner previous = (ViewModelStoreOwner) owner;
        return new ViewModelHolder(owner, previous.getViewModelStore());
    }
}
