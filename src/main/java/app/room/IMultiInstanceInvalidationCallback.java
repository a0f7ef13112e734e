/*
 * Defines a single-method Binder callback that receives an array of names.
 */
package app.room;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback interface for invalidation events.
 */
public interface IMultiInstanceInvalidationCallback extends IInterface {
    /**
     * Resolves at class load to the dotted interface name.
     */
    String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationCallback".replace('$', '.');

    void onInvalidated(String[] names) throws RemoteException;
}
