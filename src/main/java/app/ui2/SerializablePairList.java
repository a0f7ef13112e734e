/*
 * Sparse integer-keyed map made serializable by writing its entries as an array of key-value pairs
 * and rebuilding the map from that array on read.
 */
package app.ui2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializablePairList extends androidx.collection.SparseArrayCompat implements Serializable {

    private static final long serialVersionUID = 824056059663678000L;

    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        Object[] data = (Object[]) inputStream.readObject();
        // Entries are put back one at a time from the saved pairs, so the rebuilt map has the same
        // keys and values.
        for (int i = data.length - 1; i >= 0; i--) {
            Object[] pair = (Object[]) data[i];
            put((Integer) pair[0], pair[1]);
        }
    }

    /**
     * Each pair is a two-element array of boxed key and value, in ascending key order as keyAt
     * returns them; the values must be serializable for the write to succeed.
     */
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        int size = size();
        Object[] snapshot = new Object[size];
        for (int i = size - 1; i >= 0; i--) {
            snapshot[i] = new Object[]{keyAt(i), valueAt(i)};
        }
        outputStream.writeObject(snapshot);
    }
}
