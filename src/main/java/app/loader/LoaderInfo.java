package app.loader;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import androidx.loader.content.Loader;

/**
 * Keeps track of a single loader and the observer that receives its results.
 */
@SuppressWarnings("rawtypes")
public final class LoaderInfo extends MutableLiveData implements Loader.OnLoadCompleteListener {
    public final Loader loader;
    /**
     * Lifecycle owner the observer is attached to again in {@link #restoreObserver()}.
     */
    public Object pendingData;
    /**
     * Observer passed to the live data.
     */
    public StartupTask observer;

    public LoaderInfo(Loader loader) {
        this.loader = loader;
        // Registered under id 0, which toString prints as "#0".
        loader.registerListener(0, this);
    }

    /**
     * Hands a finished load to the observers: directly on the main thread, posted from others.
     */
    @Override
    public final void onLoadComplete(Loader loader, Object data) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            setValue(data);
        } else {
            postValue(data);
        }
    }

    @Override
    public final void onActive() {
        loader.startLoading();
    }

    @Override
    public final void onInactive() {
        loader.stopLoading();
    }

    @Override
    public final void removeObserver(Observer observer) {
        // Removing any observer also forgets the stored owner and observer, so restoreObserver
        // does nothing until both are set again.
        super.removeObserver(observer);
        pendingData = null;
        this.observer = null;
    }

    /**
     * This runs only when both the owner and the observer are set. It calls super.removeObserver rather than removeObserver,
     * so removing the observer keeps the saved fields for the reattach.
     */
    public final void restoreObserver() {
        Object data = this.pendingData;
        StartupTask localObserver = this.observer;
        if (data != null && localObserver != null) {
            super.removeObserver(localObserver);
            observe((LifecycleOwner) data, localObserver);
        }
    }

    @Override
    public final String toString() {
        // Output looks like LoaderInfo{1a2b #0 : Name{3c4d}}, using hex identity hashes of this
        // object and of the loader class.
        StringBuilder sb = new StringBuilder(64);
        sb.append("LoaderInfo{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" #0 : ");
        Class loaderClass = loader.getClass();
        sb.append(loaderClass.getSimpleName());
        sb.append("{");
        sb.append(Integer.toHexString(System.identityHashCode(loaderClass)));
        sb.append("}}");
        return sb.toString();
    }
}
