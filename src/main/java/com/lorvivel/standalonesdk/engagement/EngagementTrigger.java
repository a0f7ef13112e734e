package com.lorvivel.standalonesdk.engagement;

import androidx.annotation.NonNull;
import android.text.TextUtils;

import com.lorvivel.standalonesdk.events.LorvivelEvent;

/**
 * Describes what triggered an engagement; the trigger type is always "event".
 */
@SuppressWarnings("WeakerAccess")
public class EngagementTrigger {

    /**
     * Stands in for a null or empty name or id, so the getters never return either.
     */
    private static final String TRIGGER_STUB = "Unknown";

    private String mName;
    private String mLorvivelId;
    /**
     * Every trigger has the type "event"; no constructor changes it.
     */
    private String mType = TYPE_EVENT;

    private static final String TYPE_EVENT = "event";

    public EngagementTrigger(@NonNull LorvivelEvent event) {

        String name = event.getEventName();
        String lorvivelId = event.getLorvivelId();

        mName = TextUtils.isEmpty(name) ? TRIGGER_STUB : name;
        mLorvivelId = TextUtils.isEmpty(lorvivelId) ? TRIGGER_STUB : lorvivelId;
    }

    public EngagementTrigger(@NonNull final String triggerName, @NonNull final String lorvivelId) {

        mName = TextUtils.isEmpty(triggerName) ? TRIGGER_STUB : triggerName;
        mLorvivelId = TextUtils.isEmpty(lorvivelId) ? TRIGGER_STUB : lorvivelId;
    }

    public String getName() {
        return mName;
    }

    public String getLorvivelId() {
        return mLorvivelId;
    }

    public String getType() {
        return mType;
    }
}
