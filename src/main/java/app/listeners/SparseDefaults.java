/*
 * Holds a static SparseArray, filled once when the class loads, that maps keys 1 and 2 to the Long
 * value -1.
 */
package app.listeners;

import android.util.SparseArray;

public abstract class SparseDefaults {

    /**
     * Raw SparseArray: any key other than 1 or 2 returns null from get.
     */
    public static final SparseArray defaults;

    static {
        SparseArray sparseArray = new SparseArray();
        defaults = new SparseArray();

        Long defaultLong = Long.valueOf(0L);
        sparseArray.put(1, defaultLong);
        sparseArray.put(2, defaultLong);

        Long negOne = Long.valueOf(-1L);
        defaults.put(1, negOne);
        defaults.put(2, negOne);
    }
}
