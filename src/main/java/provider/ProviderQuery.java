package provider;

import android.database.Cursor;
import android.net.Uri;

/**
 * Queries one content provider and releases it when closed.
 */
public interface ProviderQuery {
    /**
     * Returns null when the provider cannot be reached.
     */
    Cursor query(Uri uri, String[] projection, String[] selectionArgs);

    void close();
}
