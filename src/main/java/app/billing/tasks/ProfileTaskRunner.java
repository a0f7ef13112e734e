/*
 * Another multi-role object selected by kind, with two untyped fields whose meaning follows the
 * constructor used. With the default constructor both fields are ArrayDeques, and enqueue and
 * finish track in-flight ClickActions in target under the instance lock. Other roles query
 * WorkManager's dependency table, fetch a food-provider request token in start() and hand it over
 * in end(), and post font-load results to a Handler. It also adds a recipe's ingredients to the
 * calculator in onOK(), and its start() sends a password-reset request or registers or updates the
 * user profile.
 */
package app.billing.tasks;

import calls.ClickAction;

import app.ui2.AnalyticsUtils;
import app.ui2.AppUtils;
import app.ui2.DialogCallback;
import app.ui2.PlaybackListener;
import app.ui2.UiHelper;

import api.ApiClient;
import api.DiarySync;

import app.callback.CallbackDispatcher;
import app.compat.ActionRunnable2;
import app.database.EntryStore;
import app.database.FatSecretFoodProvider;
import app.database.FoodUtils;
import app.insulin.PreferenceHelper;
import app.listeners.LoginClickListener;
import androidx.room.RoomSQLiteQuery;

import api.ApiException;

import fonts.FontCallbackRunnable;
import fonts.FontLoadResult;

import app.prefs.PrefsHelper;

import app.prefs.TaggedHolder;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;

import com.google.gson.Gson;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.EditProfileActivity;
import com.garrotix.activities.FatSecretAuthenticationActivity;
import com.garrotix.activities.LoginActivity;
import com.garrotix.comm.dto.ServerSettings;
import com.garrotix.comm.dto.ServerUser;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.Serving;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ProfileTaskRunner implements PlaybackListener, DialogCallback {
    /**
     * Chosen by the constructor; start() branches on 9, 1 and everything else, and end() acts only
     * on 1.
     */
    public final int kind;
    /**
     * Role-dependent: a deque, the database, the email for the reset request, the ServerUser, the
     * PrefsHelper callback, the FoodDetails for onOK, or the token pair written by start() kind 1.
     */
    public Object data;
    /**
     * Role-dependent: the in-flight deque, a MigrationStep, the CallbackDispatcher, the
     * EditProfileActivity, the Handler, the CalculatorActivity or the food provider.
     */
    public Object target;

    /**
     * Kind 5 leaves both fields null; every other kind starts with two empty deques.
     */
    public ProfileTaskRunner(int kind) {
        this.kind = kind;
        switch (kind) {
            case 5: break;
            default:
                this.data = new ArrayDeque();
                this.target = new ArrayDeque();
                break;
        }
    }

    /**
     * onOK reads data as FoodDetails, so data has to be assigned before onOK runs.
     */
    public ProfileTaskRunner(CalculatorActivity calculatorActivity) {
        this.kind = 7;
        this.target = calculatorActivity;
        this.data = null;
    }

    public ProfileTaskRunner(int kind, Object data, Object target) {
        this.kind = kind;
        this.data = data;
        this.target = target;
    }

    public ProfileTaskRunner(FatSecretFoodProvider fatSecretFoodProvider) {
        this.kind = 1;
        this.target = fatSecretFoodProvider;
    }

    /**
     * Same field layout as the three-argument constructor with target first; bl is not stored.
     */
    public ProfileTaskRunner(Object target, int kind, Object data, boolean bl) {
        this.kind = kind;
        this.data = data;
        this.target = target;
    }

    /**
     * getDependentWorkIds queries the database held in data.
     */
    public ProfileTaskRunner(WorkDatabase_Impl workDatabase_Impl) {
        this.kind = 0;
        this.data = workDatabase_Impl;
        this.target = new MigrationStep(workDatabase_Impl, 0);
    }

    private final void ensureInit() {
    }

    private final void ensureReady() {
    }

    public synchronized void assertIdle() {
        ((ArrayDeque) this.data).size();
        ((ArrayDeque) this.target).size();
    }

    /**
     * Synchronized on this, the same lock finish uses, so adds and removals on the deque do not
     * interleave.
     */
    public synchronized void enqueue(ClickAction caAction) {
        ((ArrayDeque) this.target).add(caAction);
    }

    /**
     * Removes the first equal entry; a call that was never enqueued or was already finished raises
     * AssertionError. Enqueuing one action twice needs two finish calls.
     */
    public void finish(ClickAction caAction) {
        ArrayDeque arrayDeque = (ArrayDeque) this.target;
        synchronized (this) {
            if (arrayDeque.remove(caAction)) {
                this.assertIdle();
                return;
            }
            throw new AssertionError((Object) "Call wasn't in-flight!");
        }
    }

    public ArrayList getDependentWorkIds(String string) {
        // Takes one bind argument: the prerequisite work id whose dependents are listed.
        RoomSQLiteQuery roomStatement = RoomSQLiteQuery.acquire("SELECT work_spec_id FROM dependency WHERE prerequisite_id=?", 1);
        roomStatement.bindString(1, string);
        WorkDatabase database = (WorkDatabase_Impl) this.data;
        // Room's check that the call is not made from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        Cursor cursor = database.query(roomStatement, null);
        ArrayList<String> arrayList;
        try {
            // Sized to the row count, so a work id with no dependents returns an empty list. Each
            // row contributes column 0, in cursor order.
            arrayList = new ArrayList<String>(cursor.getCount());
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0));
            }
        } finally {
            // Runs even when reading throws, closing the cursor and returning the statement to
            // Room's pool.
            cursor.close();
            roomStatement.release();
        }
        return arrayList;
    }

    @Override
    public void end() {
        switch (this.kind) {
            default: {
                return;
            }
            case 1: {
                // Null when start() kind 1 failed or has not run, and then nothing is launched.
                // Otherwise index 0 is the token and index 1 the secret, and the provider's
                // context must be an Activity for the request-code 7001 launch.
                if ((String[]) this.data == null) return;
                FatSecretFoodProvider fatSecretFoodProvider = (FatSecretFoodProvider) this.target;
                Intent intent = new Intent(fatSecretFoodProvider.context, FatSecretAuthenticationActivity.class);
                intent.putExtra("EXTRA_FATSECRET_TOKEN", ((String[]) this.data)[0]);
                intent.putExtra("EXTRA_FATSECRET_SECRET", ((String[]) this.data)[1]);
                ((Activity) fatSecretFoodProvider.context).startActivityForResult(intent, 7001);
                return;
            }
        }
    }

    public void dispatch(FontLoadResult result) {
        int status = result.status;
        PrefsHelper callback = (PrefsHelper) this.data;
        // Both outcomes are posted to the handler, so the callback runs on that handler's thread,
        // not the caller's.
        Handler handler = (Handler) this.target;
        // A zero status means the typeface was loaded
        if (status == 0) {
            handler.post(new ActionRunnable2(15, callback, result.typeface));
        } else {
            // Any non-zero status goes to the failure runnable together with 0.
            handler.post(new FontCallbackRunnable(status, 0, callback));
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onOK() {
        // Each ingredient is added with its food, serving and component quantity, in list order;
        // an empty list adds nothing.
        for (IngredientDetails ingredientDetails : ((FoodDetails) this.data).ingredients) {
            FoodUtils.applyFractions(ingredientDetails.ingredient.component_quantity + "");
            Food food = ingredientDetails.food;
            Serving serving = ingredientDetails.serving;
            float f = ingredientDetails.ingredient.component_quantity;
            ((CalculatorActivity) this.target).addIngredient(food, serving, f);
        }
    }

    @Override
    public void start() {
        switch (this.kind) {
            default: {
                // Default branch: requests a password-reset mail for the address held in data.
                CallbackDispatcher dispatcher = (CallbackDispatcher) this.target;
                ApiClient apiClient = new ApiClient(((LoginClickListener) dispatcher.target).activity);
                // A successful call shows nothing from here; the response text is discarded.
                try {
                    apiClient.getJson(String.format("/user/profile/send_password_reset_email?email=%1$s",
                            URLEncoder.encode((String) this.data, "UTF-8"))).toString();
                } catch (Exception e) {
                    StringBuilder builder = new StringBuilder();
                    LoginClickListener listener = (LoginClickListener) dispatcher.target;
                    // appendErrorMessage writes the error text into builder and returns a status.
                    // 403 and 409 map to fixed messages and anything else shows the built text,
                    // each under the same title.
                    int status = ApiClient.appendErrorMessage(listener.activity, builder, e);
                    if (status == 403) {
                        LoginActivity activity = listener.activity;
                        UiHelper.postErrorDialog(activity, activity.getString(2131887828), listener.activity.getString(2131886117));
                    } else if (status == 409) {
                        LoginActivity activity = listener.activity;
                        UiHelper.postErrorDialog(activity, activity.getString(2131887828), listener.activity.getString(2131887827));
                    } else {
                        LoginActivity activity = listener.activity;
                        UiHelper.postErrorDialog(activity, activity.getString(2131887828), builder.toString());
                    }
                }
                return;
            }
            case 9: {
                // notify stays true for new users, since only the update branch reassigns it, so
                // every successful registration reaches the confirm dialog.
                boolean notify = true;
                EditProfileActivity activity = (EditProfileActivity) this.target;
                ApiClient apiClient = new ApiClient(activity);
                Gson gson = apiClient.gson;
                DiarySync diarySync;
                UserProfile profile;
                boolean isNewUser;
                try {
                    // Failures while preparing, such as the server time sync, show an error dialog
                    // and stop before any profile request.
                    diarySync = new DiarySync(activity);
                    apiClient.syncServerTime();
                    profile = new UserProfile();
                    isNewUser = activity.isNewUser();
                } catch (Exception e) {
                    UiHelper.showErrorDialog(activity, e);
                    return;
                }
                ServerUser user = (ServerUser) this.data;
                try {
                    if (isNewUser) {
                        profile.settings = new ServerSettings();
                        // When the current user id is 0, applyProfile fills the new settings and
                        // they are copied into the outgoing user.
                        if (PreferenceHelper.getCurrentUserId() == 0) {
                            diarySync.applyProfile(profile, true);
                            user.settings = profile.settings;
                        }
                        // The agreement timestamp is taken from the device clock just before the
                        // register request.
                        user.date_accepted_agreement = System.currentTimeMillis();
                        JSONObject response = apiClient.postJson("/user/profile/register", gson.toJson(user));
                        // The server-assigned id is written back into user, so the photo handling
                        // below uses it.
                        user.user_id = response.getInt("user_id");
                        response.toString();
                        TaggedHolder editor = PrefsHelper.edit(activity);
                        // Stores the server-time value under pref_timestamp and commits it.
                        editor.putLongPref(PreferenceHelper.getServerTimeMillis(), "pref_timestamp");
                        editor.commitEdits();
                        AnalyticsUtils.logEvent(activity, "UserProfile", "Register", "", 1L);
                    } else {
                        user.getFullName(apiClient.appContext);
                        JSONObject response = apiClient.postJson("/user/profile/update", gson.toJson(user));
                        user.user_id = response.getInt("user_id");
                        response.toString();
                        // For an update, notify is true only when the email differs from the
                        // stored one ignoring case, so a change of letter case alone does not
                        // count. A missing stored email compares as empty.
                        notify = !PreferenceManager.getDefaultSharedPreferences(PreferenceHelper.appContext)
                                .getString("PREF_USER_EMAIL", "").equalsIgnoreCase(user.email);
                        profile.user = user;
                        profile.applyToDevicePreferences(activity, true);
                        EntryStore.getInstance(activity).updateProfile(profile);
                    }
                    // With a photo, the temp copy in folder -1 is copied into the user's folder,
                    // which is 0 while still a new user. A copy failure is only printed and the
                    // save still proceeds.
                    if (user.profileImageBase64 != null) {
                        // Copy the temporary photo into the user's profile folder
                        File profileDir = UiHelper.getProfileDir(activity,
                                !activity.isNewUser() ? PreferenceHelper.getCurrentUserId() : 0);
                        profileDir.mkdirs();
                        File targetFile = new File(profileDir, "profile_photo.jpg");
                        File tempDir = UiHelper.getProfileDir(activity, -1);
                        File sourceFile = new File(tempDir, "profile_photo.jpg");
                        try {
                            String tag = AppUtils.encodedTag;
                            AppUtils.copyStream(new FileInputStream(sourceFile), new FileOutputStream(targetFile));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without a photo, both the temp photo and the user's stored photo are
                        // removed.
                        File tempDir = UiHelper.getProfileDir(activity, -1);
                        tempDir.mkdirs();
                        new File(tempDir, "profile_photo.jpg").delete();
                        UiHelper.deleteProfilePhoto(activity, user.user_id);
                    }
                    // Returns after scheduling the confirm dialog, so sub-account sync and the
                    // next screen are reached only when notify is false.
                    if (notify) {
                        final boolean verify = notify;
                        // The account's confirm dialog; its verification step continues in ActionDialogHandler kind 6.
                        activity.runOnUiThread(() -> activity.showConfirmDialog(activity, apiClient, user.username, user.password, null, verify));
                        return;
                    }
                    diarySync.syncSubAccounts(profile);
                    EditProfileActivity.openNextScreen(activity);
                    return;
                } catch (Exception e) {
                    // Any failure from the requests or local updates shows an error dialog;
                    // earlier steps that succeeded are not undone.
                    UiHelper.showErrorDialog(activity, e);
                }
                return;
            }
            case 1: {
                // On success data holds the token pair that end() reads; on ApiException data
                // keeps its old value and only a toast shows the message.
                ActionRunner runner = new ActionRunner(FatSecretFoodProvider.consumerKey, FatSecretFoodProvider.consumerSecret, 1);
                // The runner is built with the provider's static consumer key and secret and tag
                // 1.
                try {
                    this.data = runner.getRequestToken();
                } catch (ApiException e) {
                    UiHelper.showToastOnMain(((FatSecretFoodProvider) this.target).context, e.getMessage());
                    Log.getStackTraceString(e);
                }
                return;
            }
        }
    }
}
