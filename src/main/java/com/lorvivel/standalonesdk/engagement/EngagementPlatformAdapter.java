/*
 * Merges a built attribute into the stored attribute state, then saves it through the preference
 * store. Both steps fetch the store from the same context.
 */
package com.lorvivel.standalonesdk.engagement;

import android.content.Context;

import com.lorvivel.wtf.PreferenceStore;
import com.lorvivel.wtf.UserAttributeState;

public class EngagementPlatformAdapter {

    public static void setEngagementAttribute(
            Context c,
            EngagementUserAttribute attribute) {
        UserAttributeState state =
                PreferenceStore.getInstance(c).getAttributeState();

        if (attribute != null) {
            attribute.updateAttribute(state);
        }
        // Saving still runs when attribute is null.
        PreferenceStore.getInstance(c).saveAttribute(attribute);
    }

}
