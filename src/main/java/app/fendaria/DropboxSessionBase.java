/*
 * Keeps one Dropbox client, account name and data-screen callback in static fields, shared by
 * every subclass activity and by ActionRunnable. initClient builds the client from the access
 * token stored in mPrefs. When no account name is cached, it fetches one on a new thread through
 * ActionRunnable type 0.
 */
package app.fendaria;

import com.garrotix.activities.BaseActivity;
import app.ui2.AppUtils;
import app.listeners.ManageDataActions;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public abstract class DropboxSessionBase extends BaseActivity {
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String ACCOUNT_PREF_NAME = "ACCOUNT_NAME";
    public static final String BACKUP = "/Backup";
    public static DbxClientV2 client;
    public static ManageDataActions callback;
    public static String accountName = null;
    public static final String FOLDER = "/ImportExport";
    public static final String TAG = AppUtils.encodedTag;

    /**
     * With no stored token, the client, account name and callback are left unchanged. Callers that
     * need a client must check it for null afterward.
     */
    public static void initClient(BaseActivity activity) {
        String[] accessToken = getAccessToken(activity);
        if (accessToken != null) {
            String token = accessToken[0];
            DbxRequestConfig dbxRequestConfig = new DbxRequestConfig("dropbox");
            client = new DbxClientV2(dbxRequestConfig, token);
            // A cached name is used at once. Only a null name triggers the network lookup.
            accountName = activity.getSharedPreferences("mPrefs", Context.MODE_PRIVATE).getString(ACCOUNT_PREF_NAME, null);
            if (accountName == null) {
                // Look the account name up off the calling thread
                new Thread(new ActionRunnable(activity, 0)).start();
            }
        }
    }

    /**
     * Returns the token and the cached account name, which may be null. It returns null only when
     * no token is stored.
     */
    private static String[] getAccessToken(BaseActivity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("mPrefs", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString(ACCESS_TOKEN, null);
        String account = sharedPreferences.getString(ACCOUNT_PREF_NAME, null);
        if (token != null) {
            return new String[]{token, account};
        }
        return null;
    }
}
