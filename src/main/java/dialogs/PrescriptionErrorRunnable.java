package dialogs;

import api.ApiClient;
import app.ui2.UiHelper;

import com.garrotix.R;
import com.garrotix.activities.EditProfileActivity;

/**
 * Run on the UI thread when registration is refused for its prescription code (error -402): tells
 * the user the code was not accepted. The registration data is kept for a new attempt.
 */
public final class PrescriptionErrorRunnable implements Runnable {
    public final EditProfileActivity activity;
    public final ApiClient apiClient;
    public final String userName;
    public final String password;
    public final String prescriptionCode;

    public PrescriptionErrorRunnable(EditProfileActivity activity, ApiClient apiClient, String userName, String password, String prescriptionCode) {
        this.activity = activity;
        this.apiClient = apiClient;
        this.userName = userName;
        this.password = password;
        this.prescriptionCode = prescriptionCode;
    }

    @Override
    public void run() {
        UiHelper.showTitledDialog(activity, activity.getString(R.string.error_unexpected),
                activity.getString(R.string.prescription_code_rejected, prescriptionCode));
    }
}
