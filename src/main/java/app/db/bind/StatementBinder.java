/*
 * Binds positional SQL statement parameters by type and is closed once the statement is finished.
 */
package app.db.bind;

import java.io.Closeable;

public interface StatementBinder extends Closeable {
    void bindString(int i, String str);
    void bindDouble(int i, double d);
    void bindLong(int i, long j);
    void bindBlob(int i, byte[] bArr);
    void bindNull(int i);
}
