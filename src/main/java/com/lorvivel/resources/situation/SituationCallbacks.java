package com.lorvivel.resources.situation;

import android.os.Bundle;

/**
 * Gets the user's situation at a time, or the failure's reason code.
 */
public interface SituationCallbacks {

    void onSuccess(SituationData data);

    void onFailure(Bundle resultData, int reason);
}
