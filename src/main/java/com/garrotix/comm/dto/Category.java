/*
 * Category record exchanged as JSON through Gson. Static helpers parse one or many categories and
 * serialize one category or a list, and a time-based generator produces input IDs.
 */
package com.garrotix.comm.dto;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Category {

    /**
     * Category ID
     */
    public int category_id;

    /**
     * Entry ID provided by the originating device
     */
    public long input_id;

    /**
     * Category name
     */
    public String name;

    /**
     * Last modification date
     */
    public long last_modified;

    /**
     * Whether the Category has been deleted
     */
    public boolean deleted;

    public int user_id;


    /**
     * Generates a positive short ID from the current time
     */
    public static int generateInputId() {
        long s = System.currentTimeMillis();
        // Hashes the decimal string of the current millisecond time rather than the time itself.
        int h = ("" + s).hashCode();
        // Hashes from -20 to 20 are rejected, and the time is stepped forward by one second until
        // the hash leaves that range.
        while (h >= -20 && h <= 20) {
            s += 1000;
            h = ("" + s).hashCode();
        }
        int hash = Math.abs(h);
        return hash;
    }

    public static List<Category> parseCategories(String json) {
        // Null or empty input gives an empty list. Malformed JSON is not caught here, so the Gson
        // exception reaches the caller.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        Type type1 = new TypeToken<List<Category>>(){}.getType();
        List<Category> entries = gson.fromJson(json, type1);
        return entries;
    }

    public static Category parseCategory(String json) {
        if (json == null || json.isEmpty()) {
            return new Category();
        } else {
            try {
                return new Gson().fromJson(json, Category.class);
            } catch (JsonSyntaxException e) {
                return new Category();
            }
        }
    }

    public String serializeCategory() {
        Gson gson = new Gson();
        String serializedEntries = gson.toJson(this);
        return serializedEntries;
    }

    public static String serializeCategoryList(List<Category> entries) {
        // Null or empty lists give null rather than an empty JSON array.
        if (entries == null || entries.size() <= 0) {
            return null;
        }

        Gson gson = new Gson();
        Type type1 = new TypeToken<List<Category>>(){}.getType();
        String serializedEntries = gson.toJson(entries, type1);
        return serializedEntries;
    }
}
