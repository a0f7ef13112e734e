package com.lorvivel.wtf;

import android.content.Context;

/**
 * Asks the SDK's server for the user's user details.
 */
public final class UserDetailsTask extends UserDataTask {

    public UserDetailsTask(Context context) {
        super(context);
    }
}
