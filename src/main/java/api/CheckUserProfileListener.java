package api;

import com.garrotix.comm.dto.CheckUserProfile;

/**
 * Callback interface for user profile checks.
 */
public interface CheckUserProfileListener {
    void onFinished();
    void onProfileChecked(CheckUserProfile profile);
}
