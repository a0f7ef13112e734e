package app.loader;

import androidx.lifecycle.ViewModel;

import app.emoji.CacheLock;
import loading.DataLoader;
import store.SparseStore;

/**
 * ViewModel that holds the loaders and releases them when cleared.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class LoaderViewModel extends ViewModel {
    public static final CacheLock EMPTY_FACTORY = new CacheLock(4);

    public boolean mStarted = false;
    public final SparseStore loaders = new SparseStore();

    @Override
    public final void onCleared() {
        SparseStore localStore = loaders;
        int length = localStore.size;
        for (int i = 0; i < length; i++) {
            // Slots below size are assumed to hold LoaderInfo entries.
            LoaderInfo info = (LoaderInfo) localStore.values[i];
            DataLoader loader = info.loader;
            loader.cancelLoad();
            loader.abandon();
            StartupTask observer = info.observer;
            if (observer != null) {
                // info.removeObserver also clears info.observer and pendingData.
                info.removeObserver(observer);
                Object savedScope = observer.target;
                if (observer.reloadSaved) {
                    ((LoaderCallbacks) savedScope).onLoaderReset((DataLoader) observer.source);
                }
            }
            loader.unregisterListener(info);
            if (observer != null) {
                boolean delivered = observer.reloadSaved;
            }
            loader.reset();
        }
        SparseStore store = loaders;
        int count = store.size;
        Object[] values = store.values;
        // Nulling the slots before setting size to 0 drops the references, and the array itself is
        // kept.
        for (int i = 0; i < count; i++) {
            values[i] = null;
        }
        store.size = 0;
    }
}
