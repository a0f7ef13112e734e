/*
 * Holds every loader entry of one owner in a sparse array, plus a started flag, and survives as a
 * ViewModel; EMPTY_FACTORY makes fresh instances for a ViewModelProvider. When the model is
 * cleared, each loader is cancelled, abandoned, cut off from its observer, unregistered and reset,
 * in that order. The callbacks get onLoaderReset only when their observer had already received
 * data.
 */
package app.loader;

import androidx.collection.SparseArrayCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

/**
 * ViewModel that holds the loaders and releases them when cleared.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class LoaderViewModel extends ViewModel {
    public static final ViewModelProvider.Factory EMPTY_FACTORY = new ViewModelProvider.Factory() {
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new LoaderViewModel();
        }
    };

    public boolean mStarted = false;
    public final SparseArrayCompat loaders = new SparseArrayCompat();

    @Override
    public final void onCleared() {
        SparseArrayCompat localStore = loaders;
        // The size is read once before the loop, and the loop does not add or remove entries. An
        // empty store skips the loop.
        int length = localStore.size();
        for (int i = 0; i < length; i++) {
            LoaderInfo info = (LoaderInfo) localStore.valueAt(i);
            Loader loader = info.loader;
            loader.cancelLoad();
            loader.abandon();
            StartupTask observer = info.observer;
            if (observer != null) {
                // info.removeObserver also clears info.observer and pendingData.
                info.removeObserver(observer);
                // For observers built with the loader constructor, target is the LoaderCallbacks
                // and source the Loader, which is what the cast below needs.
                Object savedScope = observer.target;
                if (observer.reloadSaved) {
                    ((LoaderCallbacks) savedScope).onLoaderReset((Loader) observer.source);
                }
            }
            // The listener is unregistered only after the observer is gone and the reset callback
            // has run, so a late completion cannot reach the callbacks during teardown.
            loader.unregisterListener(info);
            if (observer != null) {
                boolean delivered = observer.reloadSaved;
            }
            loader.reset();
        }
        // The entries are dropped, and the store itself is kept.
        loaders.clear();
    }
}
