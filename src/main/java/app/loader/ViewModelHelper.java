package app.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.loader.app.LoaderManager;

/**
 * Gets the {@link LoaderManager} of a lifecycle owner.
 */
@SuppressWarnings("rawtypes")
public abstract class ViewModelHelper {
    public static LoaderManager createViewModelHolder(LifecycleOwner owner) {
        // The owner must also be a ViewModelStoreOwner, or this cast throws ClassCastException.
        return LoaderManager.getInstance((LifecycleOwner & ViewModelStoreOwner) owner);
    }
}
