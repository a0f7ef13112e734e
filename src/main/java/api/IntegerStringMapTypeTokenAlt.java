package api;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class IntegerStringMapTypeTokenAlt extends TypeToken<Map<Integer, String>> {
    /**
     * The subclass captures Map<Integer, String> so Gson keeps the type arguments.
     */
    public IntegerStringMapTypeTokenAlt() {}
}
