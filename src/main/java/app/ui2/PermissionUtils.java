/*
 * Runtime permission helpers: one records each request outcome in the default shared preferences,
 * the other requests only the permissions not yet granted.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import com.garrotix.activities.BaseActivity;
import androidx.core.content.ContextCompat;

public abstract class PermissionUtils {

    /**
     * Stores true under each permission name whose result is 0 (PERMISSION_GRANTED). The arrays
     * are read in pairs, so results must be at least as long as permissions.
     */
    public static void saveRequestResults(BaseActivity activity, String[] permissions, int[] results) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        for (int i = 0; i < permissions.length; i++) {
            editor.putBoolean(permissions[i], results[i] == 0);
        }
        editor.apply();
    }

    /**
     * Returns true only when a request was started; below API 23, or when nothing is denied, it
     * asks for nothing and returns false. The answers come back to the activity's permission
     * callback with requestCode.
     */
    public static boolean requestMissingPermissions(BaseActivity activity, String[] permissions, int requestCode) {
        if (!AppUtils.isSdkAtLeast(Build.VERSION_CODES.M)) {
            return false;
        }
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                missing.add(permission);
            }
        }
        if (missing.size() == 0) {
            return false;
        }
        androidx.core.app.ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        return true;
    }
}
