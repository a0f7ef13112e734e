/*
 * Gives per-country overrides for the glucose unit and the date pattern, keyed by country code.
 * Each value is a two-element array holding the unit and then the date format.
 */
package app.database;

import java.util.HashMap;
import java.util.List;

public abstract class CountryFormats {
    /**
     * The list starts as null and the index starts at -1 until they are assigned.
     */
    public static List cachedCountries = null;
    public static int cachedIndex = -1;
    public static final Object lock = new Object();

    // Country code -> {glucose unit, date format}; empty means no override
    public static HashMap getFormats() {
        // A fresh map is built on every call, so a caller may change its copy without affecting
        // later calls.
        HashMap hashMap = new HashMap();
        hashMap.put("EG", new String[]{"mg/dL", ""});
        hashMap.put("IL", new String[]{"mg/dL", ""});
        hashMap.put("BG", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("ES", new String[]{"mg/dL", ""});
        hashMap.put("CZ", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("DK", new String[]{"", "dd-MM-yyyy"});
        // This entry overrides both slots, so Austria gets mg/dL and day.month.year with dots.
        hashMap.put("AT", new String[]{"mg/dL", "dd.MM.yyyy"});
        hashMap.put("CH", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("DE", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("GR", new String[]{"mg/dL", ""});
        hashMap.put("IE", new String[]{"", "dd-MM-yyyy"});
        hashMap.put("IN", new String[]{"mg/dL", "dd-MM-yyyy"});
        // This entry gives the US mg/dL with month first and slashes, for example 03/15/2024.
        hashMap.put("US", new String[]{"mg/dL", "MM/dd/yyyy"});
        hashMap.put("ZA", new String[]{"mg/dL", "yyyy/MM/dd"});
        hashMap.put("FI", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("BE", new String[]{"mg/dL", ""});
        hashMap.put("FR", new String[]{"mg/dL", "dd-MM-yyyy"});
        hashMap.put("HR", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("HU", new String[]{"", "yyyy.MM.dd"});
        hashMap.put("ID", new String[]{"mg/dL", ""});
        hashMap.put("IT", new String[]{"mg/dL", ""});
        hashMap.put("JP", new String[]{"mg/dL", "yyyy.MM.dd"});
        hashMap.put("KR", new String[]{"mg/dL", "yyyy.MM.dd"});
        hashMap.put("LT", new String[]{"", "dd-MM-yyyy"});
        hashMap.put("LV", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("NO", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("NL", new String[]{"", "dd-MM-yyyy"});
        hashMap.put("PL", new String[]{"mg/dL", "dd.MM.yyyy"});
        hashMap.put("BR", new String[]{"mg/dL", ""});
        hashMap.put("PT", new String[]{"mg/dL", ""});
        hashMap.put("RO", new String[]{"mg/dL", "dd.MM.yyyy"});
        hashMap.put("RU", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("SK", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("SI", new String[]{"", "dd.MM.yyyy"});
        // An empty first slot keeps the default unit. Sweden only changes the date format, to
        // year-month-day with dashes.
        hashMap.put("SE", new String[]{"", "yyyy-MM-dd"});
        hashMap.put("TH", new String[]{"mg/dL", ""});
        hashMap.put("PH", new String[]{"mg/dL", "MM/dd/yyyy"});
        hashMap.put("TR", new String[]{"mg/dL", ""});
        hashMap.put("UA", new String[]{"", "dd.MM.yyyy"});
        hashMap.put("CN", new String[]{"", "yyyy-MM-dd"});
        hashMap.put("TW", new String[]{"mg/dL", "yyyy-MM-dd"});
        return hashMap;
    }
}
