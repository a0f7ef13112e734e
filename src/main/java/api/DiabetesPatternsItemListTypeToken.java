/*
 * Captures the generic type List<DiabetesPatternsItem> at runtime so Gson can deserialize JSON
 * lists of it.
 */
package api;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.patterns.DiabetesPatternsItem;

import java.util.List;

class DiabetesPatternsItemListTypeToken extends TypeToken<List<DiabetesPatternsItem>> {
    public DiabetesPatternsItemListTypeToken() {}
}
