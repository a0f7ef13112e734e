package app.loader;

import androidx.lifecycle.C_2;
import androidx.lifecycle.D_2;
import androidx.lifecycle.t_2;

import loading.DataLoader;
import loading.LoadCompleteListener;

/**
 * Keeps track of a single loader and the observer that receives its results.
 */
@SuppressWarnings("rawtypes")
public final class LoaderInfo extends C_2 implements LoadCompleteListener {
    public final DataLoader loader;
    /**
     * Lifecycle owner the observer is attached to again in {@link #restoreObserver()}.
     */
    public Object pendingData;
    /**
     * Observer passed to the live data.
     */
    public StartupTask observer;

    public LoaderInfo(DataLoader loader) {
        this.loader = loader;
        // Registered under id 0, which toString prints as "#0".
        loader.registerListener(0, this);
    }

    @Override
    public final void e() {
        loader.startLoading();
    }

    @Override
    public final void f() {
        loader.stopLoading();
    }

    @Override
    public final void g(D_2 observer) {
        // Removing any observer also forgets the stored owner and observer, so restoreObserver
        // does nothing until both are set again.
        super.g(observer);
        pendingData = null;
        this.observer = null;
    }

    /**
     * This runs only when both the owner and the observer are set. It calls super.g rather than g,
     * so removing the observer keeps the saved fields for the reattach.
     */
    public final void restoreObserver() {
        Object data = this.pendingData;
        StartupTask localObserver = this.observer;
        if (data != null && localObserver != null) {
            super.g(localObserver);
            d((t_2) data, localObserver);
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
