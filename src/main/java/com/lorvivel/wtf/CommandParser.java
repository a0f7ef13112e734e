package com.lorvivel.wtf;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reads an SDK command from its JSON: "command" is its number, every other field an argument.
 */
public final class CommandParser {

    private CommandParser() {
    }

    public static CommandModel parse(Context context, JSONObject json) throws JSONException {
        Bundle extras = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"command".equals(key)) {
                extras.putString(key, json.getString(key));
            }
        }
        return new CommandModel(json.getInt("command"), extras);
    }
}
