package com.lorvivel.android.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lorvivel.wtf.DatabaseInitializer;

/**
 * The SDK's database provider: opens ("INIT_DB") and closes ("CLOSE_DB") the database and reads
 * and writes its tables, addressed by {@link com.lorvivel.wtf.ContentUriBuilder}.
 */
public class LorvivelDbProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("INIT_DB".equals(method)) {
            result.putBoolean("INIT_DB", DatabaseInitializer.get(getContext()).isOpen());
        } else if ("CLOSE_DB".equals(method)) {
            DatabaseInitializer.close();
            result.putBoolean("CLOSE_DB", true);
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String column = uri.getQueryParameter("column");
        if (column != null) {
            selection = column + " = ?";
            selectionArgs = new String[]{uri.getQueryParameter("value")};
        }
        return DatabaseInitializer.get(getContext()).query(uri.getLastPathSegment(), projection, selection, selectionArgs,
                null, null, sortOrder, uri.getQueryParameter("limit"));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DatabaseInitializer.get(getContext()).insert(uri.getLastPathSegment(), null, values);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return DatabaseInitializer.get(getContext()).delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return DatabaseInitializer.get(getContext()).update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
