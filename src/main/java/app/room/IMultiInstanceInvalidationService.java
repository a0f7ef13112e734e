package app.room;

import android.os.IInterface;

/**
 * Binder interface of the multi-instance invalidation service.
 */
public interface IMultiInstanceInvalidationService extends IInterface {
    /**
     * Both ends must use this exact descriptor, or Binder calls fail.
     */
    String DESCRIPTOR = "androidx$room$IMultiInstanceInvalidationService".replace('$', '.');
}
