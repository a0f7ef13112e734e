package com.lorvivel.android.database;

import android.content.Context;

import com.lorvivel.wtf.ContentUriBuilder;

/**
 * The SDK's helper for queries through its database provider; the queries themselves go through
 * the content resolver.
 */
public final class DbProviderHelper {

    private static final DbProviderHelper INSTANCE = new DbProviderHelper();

    private DbProviderHelper() {
    }

    public static DbProviderHelper getInstance() {
        return INSTANCE;
    }

    /** Deletes the table's rows that the selection names; returns how many went. */
    public static int delete(Context context, String table, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(ContentUriBuilder.buildTableUri(context, table, null, null, null), selection, selectionArgs);
    }
}
