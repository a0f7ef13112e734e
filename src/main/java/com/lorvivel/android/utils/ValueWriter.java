package com.lorvivel.android.utils;

import android.content.ContentValues;
import android.content.Context;

import com.lorvivel.wtf.ContentUriBuilder;

/**
 * Writes a device value into the SDK's database through its provider.
 */
public final class ValueWriter {

    private ValueWriter() {
    }

    public static void write(Context context, ContentValues values) {
        context.getContentResolver().insert(ContentUriBuilder.buildTableUri(context, "device_values", null, null, null), values);
    }
}
