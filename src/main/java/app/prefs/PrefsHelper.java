package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the app's SharedPreferences and opens editors on them. An editor is a {@link TaggedHolder}
 * holding one SharedPreferences.Editor: its puts and removes accumulate until commitEdits().
 */
public class PrefsHelper {

    /** Kind of a helper over the default preferences of the context. */
    public static final int DEFAULT_PREFS = 15;

    /** The SharedPreferences read through this helper. */
    public Object value;

    /**
     * Kind 15 is the default preferences of the context, the only kind read this way.
     */
    public PrefsHelper(Context context, int kind) {
        if (kind != DEFAULT_PREFS) {
            throw new IllegalArgumentException("Unknown preferences kind " + kind);
        }
        this.value = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The private preferences file of that name. */
    public PrefsHelper(Context context, String name) {
        this.value = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** An editor on the default preferences of the context. */
    public static TaggedHolder edit(Context context) {
        return new TaggedHolder(new PrefsHelper(context, DEFAULT_PREFS));
    }

    /** An editor on the private preferences file of that name. */
    public static TaggedHolder edit(Context context, String name) {
        return new TaggedHolder(new PrefsHelper(context, name));
    }

    /**
     * Reads a long stored per index (a user id) by {@link TaggedHolder#putLongKeyed}, under
     * "index_key". A missing value reads as 0.
     */
    public long getLong(int index, String key) {
        return ((SharedPreferences) value).getLong(index + "_" + key, 0L);
    }

    /** A boolean, the default when missing. */
    public boolean getBoolean(String key, boolean defaultValue) {
        return ((SharedPreferences) value).getBoolean(key, defaultValue);
    }

    /** A float, 0 when missing. */
    public float getFloat(String key) {
        return ((SharedPreferences) value).getFloat(key, 0f);
    }
}
