package api;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * GSON TypeToken for converting Map<Integer, String> to and back
 */
class IntegerStringMapTypeToken extends TypeToken<Map<Integer, String>> {
    /**
     * Gson reads Map<Integer, String> from this subclass's generic superclass.
     */
    public IntegerStringMapTypeToken() {}
}
