package com.lorvivel.wtf;

import android.content.Context;
import android.net.Uri;

/**
 * Builds the addresses of the SDK's database provider (authority: the app's package and
 * ".lorvivelprovider"), and of one of its tables.
 */
public final class ContentUriBuilder {

    private ContentUriBuilder() {
    }

    public static Uri build(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".lorvivelprovider");
    }

    /** The table's address; the selection column and value and the row limit are left out when null. */
    public static Uri buildTableUri(Context context, String table, String column, String value, String limit) {
        Uri.Builder builder = build(context).buildUpon().appendPath(table);
        if (column != null && value != null) {
            builder.appendQueryParameter("column", column).appendQueryParameter("value", value);
        }
        if (limit != null) {
            builder.appendQueryParameter("limit", limit);
        }
        return builder.build();
    }
}
