/*
 * Wraps one shared Dropbox API v2 client, held in a static field, to download, upload and list
 * files, and keeps OAuth2 login state in the private "mPrefs" SharedPreferences file. initClient
 * builds the client from a stored access token, while authenticate saves the token from the OAuth2
 * flow and then, on a background thread, fetches and caches the account display name, creates the
 * ImportExport and Backup folders and notifies authListener. The transfer methods use client
 * directly, so initClient or authenticate must have run first. They report failure as a returned
 * message string, with null meaning success, and poll an optional progress listener for
 * cancellation between steps.
 */
package com.garrotix.db.synchronization;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.garrotix.R;
import com.lorvivel.wtf.AppKeys;
import com.lorvivel.wtf.MessageUtils;
import com.lorvivel.wtf.ProgressTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Dropbox extends AppCompatActivity {

    /**
     * Passed to the OAuth2 flow in startOAuth.
     */
    private static final String appKey = AppKeys.DROPBOX;

    /**
     * Written from the background threads started by authenticate and initClient, so a reader may
     * briefly see null.
     */
    private static String accountName;

    /**
     * Stays null until initClient finds a stored access token; logout sets it back to null.
     */
    public static DbxClientV2 client;

    /**
     * Called from the worker thread when authenticate's background work ends, or on the caller's
     * thread when authenticate fails early.
     */
    public static AuthListener authListener;
    /**
     * Set to true as soon as the authentication thread starts, before it finishes; logout sets it
     * back to false.
     */
    public static boolean authenticating = false;

    /**
     * The success flag is true only when the account name was fetched and saved.
     */
    public interface AuthListener {
        void onAuthenticationFinished(boolean success);
    }

    /**
     * Return the Dropbox account name cached after authentication,
     * or null if it is not known yet.
     */
    public static String getAccountName() {
        return accountName;
    }

    /**
     * Download a file from Dropbox to destFile
     * If destfile cannot be created then it returns an error string
     *
     * @return null if successful or an error string
     */
    public static String downloadToFile(Context contex, String srcFile, File destFile, ProgressTask.Listener listener) {
        FileOutputStream fileOutputStream;

        try {
            // mkdirs runs only for a new file and its result is ignored; if the folder can't be
            // made, the FileOutputStream constructor throws and the error string is returned.
            if (!destFile.exists())
                destFile.getParentFile().mkdirs();

            // Passing false truncates any existing content instead of appending.
            fileOutputStream = new FileOutputStream(destFile, false);

            // The stream is not closed here because downloadToStream closes it in its finally
            // block.
            return downloadToStream(contex, srcFile, fileOutputStream, listener);
        } catch (IOException e) {
            return contex.getString(R.string.dropbox_cant_create_dest_file);
        }
    }

    public static String downloadToStream(final Context contex, String srcFile, OutputStream outputStream, ProgressTask.Listener listener) {
        try {
            if (listener != null && listener.isCanceled())
                return contex.getString(R.string.dropbox_canceled);

            // runOnUiThread moves the message update onto the main thread; a non-Activity context
            // gets no message.
            if (listener != null && contex instanceof Activity)
                ((Activity) contex).runOnUiThread(new Runnable() {
                    public void run() {
                        listener.setMessage(contex.getResources().getString(R.string.dropbox_downloading_database));
                    }
                });

            Metadata metadata = null;

            // A failed lookup is only logged, so metadata stays null and the generic error below
            // is returned.
            try {
                metadata = client.files().getMetadataBuilder(srcFile)
                        .withIncludeDeleted(false)
                        .start();
            } catch (DbxException e) {
                e.printStackTrace();
            }

            if (metadata == null) {
                return contex.getString(R.string.dropbox_unknown_error);
            }

            if (listener != null && listener.isCanceled())
                return contex.getResources().getString(R.string.dropbox_canceled);

            // Downloads by the lower-cased path from the metadata, not by the srcFile string.
            client.files()
                    .download(metadata.getPathLower())
                    .download(outputStream);

            // A cancel noticed after the download still returns a non-null result, so the caller
            // treats the bytes already written as a failure.
            if (listener != null && listener.isCanceled())
                return "Canceled";

            return null;
        } catch (DbxApiException e) {
            String err = e.getMessage();
            if (err == null)
                err = e.getUserMessage().toString();

            return err;
        } catch (DbxException | IOException e) {
            e.printStackTrace();
            return contex.getString(R.string.dropbox_unknown_error);
        } finally {
            // The caller's stream is always closed here, including on success and on early cancel
            // returns.
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * Upload a file to Dropbox.
     */
    public static String uploadFile(Context context, String dstDir, String filename, File srcFile, ProgressTask.Listener listener) {
        // The stream is opened and closed here because uploadStream leaves it open.
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(srcFile);

            return uploadStream(context, dstDir, filename, inputStream, listener);
        } catch (FileNotFoundException e) {
            Log.e("Dropbox", Log.getStackTraceString(e));
            return context.getString(R.string.dropbox_unknown_error);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    public static String uploadStream(final Context context, String dstDir, String filename, InputStream inputStream, ProgressTask.Listener listener) {
        try {
            // Plain concatenation, so dstDir must end with a slash: "/Backup/" + "db.sqlite" gives
            // "/Backup/db.sqlite", but "/Backup" gives "/Backupdb.sqlite".
            String dstFile = dstDir + filename;

            if (listener != null && context instanceof Activity)
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        listener.setMessage(context.getResources().getString(R.string.dropbox_uploading_database));
                    }
                });

            // OVERWRITE replaces any file already at dstFile instead of failing or renaming.
            client.files().uploadBuilder(dstFile)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);

            return null;
        } catch (DbxException e) {
            return "Dropbox error. Please try again";
        } catch (IOException e) {
            return context.getResources().getString(R.string.dropbox_unknown_error);
        }
    }

    /**
     * List files in a directory on Dropbox.
     */
    public static List<Metadata> listFiles(String path) throws IOException, DbxException {
        // Lists the whole tree below path. If the first request fails, an empty list is returned,
        // but errors from later pages are thrown to the caller.
        List<Metadata> metadataList = new ArrayList<>();

        ListFolderResult result = null;

        try {
            result = client.files()
                    .listFolderBuilder(path)
                    .withRecursive(true)
                    .withIncludeDeleted(false)
                    .start();
        } catch (DbxException e) {
            e.printStackTrace();
            return metadataList;
        }

        // Keep only files, skip folders
        while (true) {
            for (Metadata m : result.getEntries())
                if (m instanceof FileMetadata)
                    metadataList.add(m);

            if (!result.getHasMore())
                break;

            // Fetches the next page with the cursor and adds its files to the same list until
            // getHasMore is false.
            result = client.files().listFolderContinue(result.getCursor());
        }

        return metadataList;
    }

    /**
     * Log in to OAuth2
     */
    public static void restoreSession(final Activity activity) {
        // The OAuth2 screen opens asynchronously, so initClient runs right away with whatever
        // token was stored earlier, not with the one the new login will produce.
        startOAuth(activity);

        initClient(activity);
    }

    /**
     * Logout from Dropbox
     */
    public static void logout(Context context) {
        // clearStoredCredentials clears every key in mPrefs, not just the token and account name.
        client = null;
        clearStoredCredentials(context);
        setAuthenticating(false);
    }

    @SuppressLint("CommitPrefEdits")
    private static void saveAccessToken(Context context, String accessToken) {
        // commit writes to disk synchronously before returning.
        context.getSharedPreferences("mPrefs", Context.MODE_PRIVATE).edit().putString("ACCESS_TOKEN", accessToken).commit();
    }

    public static void setAuthListener(AuthListener authListener) {
        Dropbox.authListener = authListener;
    }

    public static void setAuthenticating(boolean authenticating) {
        Dropbox.authenticating = authenticating;
    }

    public static boolean authenticate(final Activity activity) {
        try {
            // Stores the token from the finished OAuth2 flow before any network work, so
            // initClient on the thread below can read it.
            saveAccessToken(activity, Auth.getOAuth2Token());

            // The account and folder calls are network requests, so they run on a new thread.
            new Thread(new Runnable() {
                @SuppressLint("CommitPrefEdits")
                @Override
                public void run() {
                    boolean retVal = false;
                    try {
                        // An existing client is reused as is; otherwise one is built from the
                        // stored token.
                        if (client != null) {
                            accountName = client.users().getCurrentAccount().getName().getDisplayName();
                        } else {
                            initClient(activity);
                            if (client != null) {
                                accountName = client.users().getCurrentAccount().getName().getDisplayName();
                            } else {
                                // Returning here still runs the finally block, so the listener
                                // receives false.
                                return;
                            }
                        }

                        activity.getSharedPreferences("mPrefs", Context.MODE_PRIVATE).edit().putString("ACCOUNT_NAME", accountName).commit();

                        // Make sure that the ImportExport and Backup folders exist
                        try {
                            // Errors are ignored so that folders which already exist do not fail
                            // the login.
                            client.files().createFolder("/" + "ImportExport");
                            client.files().createFolder("/" + "Backup");
                        } catch (DbxException ignored) {
                        }

                        retVal = true;
                    } catch (DbxException e1) {
                        Log.i("Dropbox", "Error retrieving account name: ", e1);
                        MessageUtils.postMessage(activity, "Error retrieving account name: " + e1.getMessage());
                    } finally {
                        if (authListener != null)
                            authListener.onAuthenticationFinished(retVal);
                    }
                }
            }).start();
            setAuthenticating(true);

            return true;
        } catch (IllegalStateException e) {
            MessageUtils.showMessage((Context) activity, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
            Log.i("Dropbox", "Error authenticating", e);

            if (authListener != null)
                authListener.onAuthenticationFinished(false);

            return false;
        }
    }

    /**
     * Return a String list containing
     * [0] = ACCESS_TOKEN
     * [1] = ACCOUNT_NAME
     * or null if no access token is stored
     */
    public static String[] getStoredCredentials(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mPrefs", Context.MODE_PRIVATE);

        String accessToken = preferences.getString("ACCESS_TOKEN", null);
        String accountName = preferences.getString("ACCOUNT_NAME", null);

        // The account name in the returned array may be null while the token is set.
        if (accessToken != null)
            return new String[]{accessToken, accountName};
        else
            return null;
    }

    /**
     * Removes all preferences stored in mPrefs, including the authentication data
     */
    @SuppressLint("CommitPrefEdits")
    public static void clearStoredCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static void initClient(final Context context) {
        // Without a stored token nothing happens and client keeps its previous value.
        String credentials[] = getStoredCredentials(context);

        if (credentials != null) {
            String accessToken = credentials[0];

            // Create Dropbox client
            DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox");
            client = new DbxClientV2(requestConfig, accessToken);

            // Get account name
            accountName = context.getSharedPreferences("mPrefs", Context.MODE_PRIVATE).getString("ACCOUNT_NAME", null);

            // The display name is fetched in the background only when none is cached; any failure
            // is just logged and accountName stays null.
            if (accountName == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            accountName = client.users().getCurrentAccount().getName().getDisplayName();
                            // Save to mPrefs
                            context.getSharedPreferences("mPrefs", Context.MODE_PRIVATE).edit().putString("ACCOUNT_NAME", accountName).commit();
                        } catch (Exception e) {
                            Log.e("Dropbox", "Can't retrieve Dropbox account name!");
                        }
                    }
                }).start();
            }
        }
    }

    public static void startOAuth(Context context) {
        Auth.startOAuth2Authentication(context, appKey);
    }
}
