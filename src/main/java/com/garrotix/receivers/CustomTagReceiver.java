/*
 * Implements the Tag Manager custom tag callback: while holding a lock on the class, it builds a
 * message string from the "testKey" parameter.
 */
package com.garrotix.receivers;

import androidx.annotation.Keep;

import com.google.android.gms.tagmanager.CustomTagProvider;

import java.util.Map;

@Keep
public class CustomTagReceiver implements CustomTagProvider {

    @Override
    public void execute(Map<String, Object> parameters) {
        synchronized (CustomTagReceiver.class) {
            StringBuilder logMsg = new StringBuilder("------> testKey=");

            logMsg.append(parameters.get("testKey"));
        }
    }
}
