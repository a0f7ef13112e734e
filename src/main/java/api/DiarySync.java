/*
 * Keeps the local diary database in step with the server for the signed-in user, and also handles
 * login, user switching and account checks. sync is the central path: it refreshes server time,
 * then runs the profile/settings, configuration, entries, entry photos and food steps in that
 * order, as its flags allow. Each step reads a per-user timestamp, calls the ApiClient, writes
 * rows through EntryStore and saves a new timestamp. login, switchUser and setUser change userId
 * while holding the shared static syncLock, reload the category and medication caches and then
 * call sync. The download and upload methods parse server payloads inside database transactions.
 * checkAccount and fetchAll refresh account and subscription state and report to a listener.
 */
package api;

import app.database.EntryStore;
import app.database.FoodRepository;
import app.database.LogEntry;
import app.database.CategoryCache;
import app.database.CountryFormats;
import app.database.MedicationRepository;
import app.ui2.AppUtils;
import app.ui2.PurchaseInfo;
import app.ui2.SubscriptionManager;
import app.ui2.UiHelper;
import app.ui2.AdsManager;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.compat.ActionRunnable2;
import app.chart.HttpStatusException;
import app.sync.ReportUtils;
import app.ble.BleServiceStarter;
import app.ble.ServiceConnectionListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.garrotix.comm.dto.Category;
import com.garrotix.comm.dto.CheckUserProfile;
import com.garrotix.comm.dto.Medication;
import com.garrotix.comm.dto.PlanFeature;
import com.garrotix.comm.dto.ServerConfiguration;
import com.garrotix.comm.dto.ServerSettings;
import com.garrotix.comm.dto.ServerSubscription;
import com.garrotix.comm.dto.ServerUser;
import com.garrotix.comm.dto.Subscription;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.comm.dto.food.FavoriteFood;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodSyncData;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.RecentFood;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.receivers.BasalBroadcastReceiver;
import com.garrotix.receivers.SyncWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiarySync {
    /**
     * Static, so it serializes login, switchUser, setUser and the profile step of sync across
     * every DiarySync instance. Java monitors are reentrant, so those methods can call sync while
     * already holding the lock.
     */
    public static final Object syncLock = new Object();
    public final ApiClient api;
    public final EntryStore db;
    public final Context appContext;
    /**
     * Read from PreferenceHelper when the object is built and replaced by login, switchUser and
     * setUser. sync compares it with the current user id and skips its profile step when they
     * differ.
     */
    public int userId = PreferenceHelper.getCurrentUserId();

    /**
     * Builds a fresh ApiClient, as syncProfile does when it creates a second DiarySync.
     */
    public DiarySync(Context context) {
        this(new ApiClient(context));
    }

    public DiarySync(ApiClient apiClient) {
        // The application context is kept rather than the caller's, so a long-lived instance does
        // not hold on to a shorter-lived context such as an activity.
        this.appContext = apiClient.appContext.getApplicationContext();
        this.db = EntryStore.getInstance(this.appContext);
        this.api = apiClient;
    }

    /**
     * Writes the outgoing user's device preferences into their stored profile before switching,
     * then applies the target's stored profile to the device. If switchProfile throws, the old
     * profile is already saved and none of the later steps run.
     */
    public final void switchUser(int targetUserId) throws JSONException {
        synchronized (syncLock) {
            UserProfile profile = this.db.getProfile(this.userId);
            profile.initializeFromDevicePreferences(this.appContext);
            this.db.updateProfile(profile);
            this.db.updateProfileSyncTimestamps(this.userId);
            this.api.switchProfile(targetUserId);
            // Taken from the ApiClient after the switch rather than from targetUserId, so this
            // object follows whichever user the client ended up on.
            this.userId = this.api.userId;
            UserProfile targetProfile = this.db.getProfile(targetUserId);
            PreferenceHelper.saveSyncTimestamps(targetProfile, this.appContext);
            CategoryCache.reload(this.appContext);
            MedicationRepository medicationRepository = MedicationRepository.getInstance();
            // loaded is reset and the static cache cleared before load, so load starts from an
            // empty cache rather than from the previous user's medications.
            medicationRepository.loaded = false;
            MedicationRepository.cache.clear();
            medicationRepository.load(this.appContext);
            targetProfile.applyToDevicePreferences(this.appContext);
            StatsEngine.getInstance(this.appContext).reloadStats();
            BasalBroadcastReceiver.scheduleNextBasal(this.appContext);
            // Only profile, settings and configuration are synced while the lock is held. Entries,
            // entry photos and food are left out of this call, and ReportUtils.startSync follows
            // it.
            sync(null, true, true, true, false, false, false);
            HashSet pendingWork = SyncWorker.activeSyncs;
            ReportUtils.startSync(this.appContext, false, false, false, true, true, true);
        }
    }

    /**
     * Like switchUser, but it takes an already loaded profile and hands it to the ApiClient. It
     * does not write the outgoing user's preferences back to the database.
     */
    public final void setUser(UserProfile userProfile) {
        synchronized (syncLock) {
            this.api.applyProfile(userProfile);
            this.userId = userProfile.getUserId();
            UserProfile profile = this.db.getProfile(this.userId);
            PreferenceHelper.saveSyncTimestamps(profile, this.appContext);
            CategoryCache.reload(this.appContext);
            MedicationRepository medicationRepository = MedicationRepository.getInstance();
            medicationRepository.loaded = false;
            MedicationRepository.cache.clear();
            medicationRepository.load(this.appContext);
            profile.applyToDevicePreferences(this.appContext);
            StatsEngine.getInstance(this.appContext).reloadStats();
            BasalBroadcastReceiver.scheduleNextBasal(this.appContext);
            sync(null, true, true, true, false, false, false);
            HashSet pendingWork = SyncWorker.activeSyncs;
            ReportUtils.startSync(this.appContext, false, false, false, true, true, true);
        }
    }

    public final void login(String username, String password, String twoFaCode, String verificationCode) throws JSONException {
        // Read before the lock is taken. It decides what happens to local data, and 0 means no
        // user was signed in.
        int previousUserId = this.userId;
        synchronized (syncLock) {
            // A signed-in user's pending changes are pushed with a full sync first. Any failure
            // there is caught and ignored, so the login still goes ahead.
            if (previousUserId != 0 && ApiClient.loggedIn) {
                try {
                    sync(null, true, true, true, true, true, true);
                } catch (Exception ex) {
                    Log.getStackTraceString(ex);
                }
            }
            UserProfile login = this.api.login(username, password, twoFaCode, verificationCode);
            this.userId = this.api.userId;
            // Example: previous 7 and new 9 clears all local data. Previous 0 and new 9 resets the
            // auto-sync timestamps and calls migrateToUser. Previous 9 and new 9 keeps everything
            // as it is.
            if (previousUserId != 0 && previousUserId != this.userId) {
                this.db.clearAllData(this.appContext);
            } else if (previousUserId == 0) {
                PreferenceHelper.clearAutoSyncTimestamps(this.appContext, false);
                this.db.migrateToUser();
            }
            CategoryCache.reload(this.appContext);
            MedicationRepository medicationRepository = MedicationRepository.getInstance();
            medicationRepository.loaded = false;
            MedicationRepository.cache.clear();
            medicationRepository.load(this.appContext);
            // Passing the profile returned by login lets syncProfile use it instead of fetching
            // /user/profile/get_profile again.
            sync(login, true, true, true, true, true, true);
            StatsEngine.getInstance(this.appContext).reloadStats();
            BasalBroadcastReceiver.scheduleNextBasal(this.appContext);
            // Reset after the login so that ad setup is treated as not yet done for the new
            // account.
            AdsManager.initialized = false;
        }
    }

    /**
     * Only a top-level account, one with no parent_user_id, fetches its sub-accounts. A server
     * profile matched by user id to a local one replaces it when its user_profile_last_change is
     * newer, and unmatched server profiles are inserted. Local profiles missing from the server
     * list are left untouched, and an empty server list changes nothing.
     */
    public final void syncSubAccounts(UserProfile userProfile) throws JSONException {
        if (userProfile.user.parent_user_id == null) {
            JSONObject jSONObject = this.api.getJson("/user/profile/get_sub_accounts");
            jSONObject.toString();
            // UserProfileListTypeToken supplies the generic list type, so Gson builds UserProfile
            // elements for the sub_users array.
            List list = (List) new Gson().fromJson(jSONObject.getJSONArray("sub_users").toString(), new UserProfileListTypeToken().getType());
            ArrayList matched = new ArrayList();
            if (list.size() > 0) {
                // Each local profile is checked against every server profile, so the work grows
                // with the product of the two counts.
                for (UserProfile localProfile : (List<UserProfile>) this.db.getProfiles()) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        UserProfile serverProfile = (UserProfile) it.next();
                        if (serverProfile.getUserId() == localProfile.getUserId()) {
                            matched.add(serverProfile);
                            if (serverProfile.user.user_profile_last_change > localProfile.user.user_profile_last_change) {
                                // A return of 0 from updateProfile is treated as a missing row, so
                                // the profile is inserted instead. The same update-then-insert
                                // pattern recurs throughout this class.
                                if (this.db.updateProfile(serverProfile) == 0) {
                                    this.db.insertProfile(serverProfile);
                                }
                                // ActionRunnable2 with code 3 runs on its own thread, so this loop
                                // does not wait for it to finish.
                                new Thread(new ActionRunnable2(this, 3, serverProfile, false)).start();
                            }
                        }
                    }
                }
                // matched holds the very objects taken from list, so removeAll leaves only the
                // server profiles that have no local counterpart.
                list.removeAll(matched);
                for (UserProfile newProfile : (List<UserProfile>) list) {
                    this.db.insertProfile(newProfile);
                    new Thread(new ActionRunnable2(this, 3, newProfile, false)).start();
                }
            }
        }
    }

    /**
     * Collects foods changed since lastSync, with all favorites and recent foods, for upload.
     */
    public final FoodSyncData loadFoodSyncData(long lastSync) {
        Cursor cursor = null;
        System.currentTimeMillis();
        FoodSyncData foodSyncData = new FoodSyncData();
        try {
            cursor = this.db.queryFoodInputIds(this.userId, lastSync);
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each changed input_id is expanded into full FoodDetails by a separate
                // getFoodDetails call.
                foodSyncData.list.add(this.db.getFoodDetails(EntryStore.getLong(cursor, "input_id"), null));
                cursor.moveToNext();
            }
            foodSyncData.favorites = this.db.getFavoriteFoods(lastSync);
            // Recent foods are not filtered by lastSync, unlike the foods and the favorites.
            foodSyncData.recent = this.db.getRecentFoods();
        } finally {
            // Closed in finally so the cursor is released even when a query throws.
            EntryStore.closeCursor(cursor);
            System.currentTimeMillis();
        }
        return foodSyncData;
    }

    /**
     * Writes a server FoodSyncData into the database in one transaction and uploads the photos it
     * lists. Returns true only when at least one food or favorite was written. Returns false when
     * both lists were empty or when any step threw, and in the second case
     * markTransactionSuccessful is skipped. Writing recent foods alone never makes the result
     * true.
     */
    public final boolean applyFoodSync(ApiClient apiClient, FoodSyncData foodSyncData) {
        boolean foodWritten = false;
        boolean droppedIndexes = false;
        FoodRepository foodStatements = new FoodRepository(this.appContext);
        EntryStore statementStore = foodStatements.db;
        String[] foodColumns = FoodRepository.foodColumns;
        // The statements are compiled once and reused for every row. The update statements are
        // keyed by input_id for food and favorites, and by serving_input_id for servings.
        foodStatements.insertFoodStatement = statementStore.compileInsertStatement("food", foodColumns);
        foodStatements.updateFoodStatement = statementStore.compileUpdateStatement("food", foodColumns, "input_id", true);
        String[] servingColumns = FoodRepository.servingColumns;
        foodStatements.insertServingStatement = statementStore.compileInsertStatement("serving", servingColumns);
        foodStatements.updateServingStatement = statementStore.compileUpdateStatement("serving", servingColumns, "serving_input_id", false);
        String[] favoriteColumns = foodStatements.favoriteColumns;
        foodStatements.insertFavoriteStatement = statementStore.compileInsertStatement("favorite_food", favoriteColumns);
        foodStatements.updateFavoriteStatement = statementStore.compileUpdateStatement("favorite_food", favoriteColumns, "input_id", true);
        try {
            this.db.beginTransaction();
            // large batches are written without the food indexes, which are rebuilt afterwards
            if (foodSyncData.list.size() > 100) {
                this.db.dropIndexes();
                droppedIndexes = true;
            }
            for (FoodDetails foodDetails : foodSyncData.list) {
                // A food whose photo_timestamp is 0 or less has its local jpg deleted, and the
                // value is set to 0 so no negative is stored.
                if (foodDetails.food.photo_timestamp <= 0) {
                    new File(UiHelper.getFoodDir(this.appContext, this.userId), foodDetails.food.input_id + ".jpg").delete();
                    foodDetails.food.photo_timestamp = 0;
                }
                Food food = foodDetails.food;
                // Upsert: bindFood with the input_id runs the update. If that touched 0 rows, the
                // same food is bound without a key and inserted.
                if (foodStatements.bindFood(food, Long.valueOf(food.input_id)).executeUpdateDelete() == 0) {
                    foodStatements.bindFood(foodDetails.food, null).executeInsert();
                }
                for (Serving serving : foodDetails.servings) {
                    // Each serving is tied to its parent food by input_id before it is written.
                    serving.food_input_id = foodDetails.food.input_id;
                    if (foodStatements.bindServing(serving, Long.valueOf(serving.serving_input_id)).executeUpdateDelete() == 0) {
                        foodStatements.bindServing(serving, null).executeInsert();
                    }
                }
                // Ingredients are replaced wholesale only when the list has entries. A null or
                // empty list keeps the ingredient rows already stored for this food.
                if (!(foodDetails.ingredients == null || foodDetails.ingredients.size() <= 0)) {
                    this.db.ensureOpen();
                    this.db.database.execSQL("DELETE FROM ingredient WHERE owner_food_input_id=" + foodDetails.food.input_id);
                    for (IngredientDetails ingredientDetails : foodDetails.ingredients) {
                        // Each ingredient takes the owner food's ids and the ids of the component
                        // serving it is paired with.
                        ingredientDetails.ingredient.food_id = foodDetails.food.food_id;
                        ingredientDetails.ingredient.owner_food_input_id = foodDetails.food.input_id;
                        ingredientDetails.ingredient.component_serving_id = ingredientDetails.serving.serving_id;
                        ingredientDetails.ingredient.component_serving_input_id = ingredientDetails.serving.serving_input_id;
                        this.db.insertIngredient(ingredientDetails.ingredient);
                    }
                }
                foodWritten = true;
            }
            for (FavoriteFood favoriteFood : foodSyncData.favorites) {
                if (foodStatements.bindFavorite(favoriteFood, Long.valueOf(favoriteFood.input_id)).executeUpdateDelete() == 0) {
                    foodStatements.bindFavorite(favoriteFood, null).executeInsert();
                }
                foodWritten = true;
            }
            // Recent foods are replaced outright, so even an empty server list clears the table.
            this.db.clearRecentFoods();
            for (RecentFood recentFood : foodSyncData.recent) {
                this.db.insertRecentFood(recentFood);
            }
            for (Long l : foodSyncData.photos) {
                byte[] readPhotoBytes = UiHelper.readPhotoBytes(this.appContext, this.userId, l + "");
                long photoTimestamp = this.db.getPhotoTimestamp(this.userId, (long) l);
                // The first argument is true when no local bytes could be read, and in that case
                // an empty array is sent. The uploads run inside the open transaction, so a
                // network error here also skips markTransactionSuccessful for everything written
                // above.
                apiClient.postPhoto(readPhotoBytes == null, l, photoTimestamp, readPhotoBytes != null ? readPhotoBytes : new byte[0]);
            }
            if (foodSyncData.photos != null && foodSyncData.photos.size() > 0) {
                // A single completion call after all the uploads, sent only when there was at
                // least one photo.
                apiClient.getText("/diary/sync_v1/food_photo_uploads_completed");
            }
            this.db.markTransactionSuccessful();
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
            return false;
        } finally {
            // endTransaction runs on every path. Indexes that were dropped for a large batch are
            // recreated afterwards, even when the write failed.
            this.db.endTransaction();
            if (droppedIndexes) {
                this.db.createFoodIndexes();
            }
        }
        return foodWritten;
    }

    /**
     * Reads a tab-separated list with one command per line. A GET_IMAGE line carries an input id,
     * a timestamp and a photo id, and other commands are ignored. The photos timestamp is stored
     * only after every line has been read without error.
     */
    public final boolean downloadPhotos(ApiClient apiClient, String photoList, long serverTime) {
        boolean downloaded = false;
        BufferedReader bufferedReader = new BufferedReader(new StringReader(photoList));
        try {
            this.db.beginTransaction();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    this.db.markTransactionSuccessful();
                    TaggedHolder editor = PrefsHelper.edit(this.appContext);
                    editor.putLongKeyed(this.userId, serverTime, "AUTO_SYNC_PHOTOS_TIMESTAMP");
                    editor.commitEdits();
                    break;
                }
                // The -1 limit keeps trailing empty fields, so the number of fields matches the
                // number of tabs in the line.
                String[] split = readLine.split("\\t", -1);
                if (split[0].equalsIgnoreCase("GET_IMAGE")) {
                    long inputId = Long.parseLong(split[1]);
                    long timestamp = Long.parseLong(split[2]);
                    long photoId = Long.parseLong(split[3]);
                    LogEntry entryByInputId = this.db.getEntryByInputId(inputId);
                    // Photos older than their entry are skipped. Example with modifiedTime 500:
                    // timestamp 400 is skipped, and 600 is always fetched, overwriting any
                    // existing file.
                    if (entryByInputId != null && timestamp >= entryByInputId.modifiedTime) {
                        File file = new File(UiHelper.getPhotoDir(this.appContext, this.userId), inputId + ".jpg");
                        // Equal timestamps are fetched only when the file is missing. With
                        // modifiedTime 500, a line stamped 500 is skipped if the jpg exists and
                        // downloaded if it does not.
                        if (timestamp <= entryByInputId.modifiedTime && file.exists()) {
                            continue;
                        }
                        // Only files are written inside this loop. The database is only read,
                        // through getEntryByInputId.
                        byte[] photo = apiClient.getPhoto(photoId);
                        AppUtils.writeFile(file.getAbsolutePath(), photo);
                        downloaded = true;
                    }
                }
            }
        } catch (HttpStatusException e) {
            // A 404 ends the whole pass without logging. The remaining lines are not processed and
            // the transaction is not marked successful.
            if (e.statusCode != 404) {
                Log.getStackTraceString(e);
            }
        } catch (Exception e2) {
            Log.getStackTraceString(e2);
        } finally {
            this.db.endTransaction();
        }
        return downloaded;
    }

    /**
     * Uses the same line format as downloadPhotos, but for food photos. The line timestamp is
     * compared with the stored food photo timestamp, and a failed image fetch is logged, except
     * for a 404, without stopping the loop. No timestamp is stored here; sync stores it.
     */
    public final boolean downloadImages(ApiClient apiClient, String photoList) {
        boolean downloaded = false;
        BufferedReader bufferedReader = new BufferedReader(new StringReader(photoList));
        try {
            this.db.beginTransaction();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                String[] split = readLine.split("\\t", -1);
                if (split[0].equalsIgnoreCase("GET_IMAGE")) {
                    long inputId = Long.parseLong(split[1]);
                    long timestamp = Long.parseLong(split[2]);
                    long photoId = Long.parseLong(split[3]);
                    long photoTimestamp = this.db.getPhotoTimestamp(this.userId, inputId);
                    // Example with a stored food photo timestamp of 300: 250 is skipped, 300 is
                    // fetched only if the jpg is missing, and 350 is always fetched.
                    if (timestamp >= photoTimestamp) {
                        File file = new File(UiHelper.getFoodDir(this.appContext, this.userId), inputId + ".jpg");
                        if (timestamp <= photoTimestamp && file.exists()) {
                            continue;
                        }
                        try {
                            byte[] foodPhoto = apiClient.getBytes(String.format("/food/getPhotoImage?photo_id=%1$s", Long.valueOf(photoId)));
                            AppUtils.writeFile(file.getAbsolutePath(), foodPhoto);
                        } catch (Exception e) {
                            if (!(e instanceof HttpStatusException) || ((HttpStatusException) e).statusCode != 404) {
                                Log.getStackTraceString(e);
                            }
                        }
                        downloaded = true;
                    }
                }
            }
            this.db.markTransactionSuccessful();
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        } finally {
            this.db.endTransaction();
        }
        return downloaded;
    }

    /**
     * Streams the upload text through api.syncEntries and writes the incoming entries through
     * EntrySyncHandler, all in one transaction. The handler receives both compiled statements, a
     * reusable LogEntry, a 100-slot String array, lastSync and taggedHolder. sync reads syncState
     * and the holder's value afterwards.
     */
    public final void syncEntries(String export, long lastSync, TaggedHolder taggedHolder, final SyncState syncState) {
        try {
            SQLiteStatement compileInsertStatement = this.db.compileInsertStatement("entries_table", EntryStore.getEntryColumns());
            SQLiteStatement compileUpdateStatement = this.db.compileUpdateStatement("entries_table", EntryStore.getEntryColumns(), "input_id", true);
            this.db.beginTransaction();
            String[] strArr = new String[100];
            LogEntry logEntry = new LogEntry();
            this.api.syncEntries(export, lastSync, new EntrySyncHandler(this, syncState, strArr, logEntry, compileInsertStatement, compileUpdateStatement, lastSync, taggedHolder));
            this.db.markTransactionSuccessful();
            if (syncState.photosChanged) {
                // Made only after the transaction is marked successful, and only when the handler
                // set photosChanged.
                this.api.getText("/diary/photo/uploads_completed");
            }
        } catch (Exception ex) {
            // Failures are printed and passed on to the caller.
            ex.printStackTrace();
            // rethrow lets checked exceptions leave this method without a throws clause.
            throw rethrow(ex);
        } finally {
            System.currentTimeMillis();
            this.db.endTransaction();
            System.currentTimeMillis();
            System.currentTimeMillis();
            // Indexes are created on every path, after the transaction has ended, whether or not
            // the sync succeeded.
            EntryStore.createIndexes(this.db.database);
            System.currentTimeMillis();
            System.currentTimeMillis();
        }
    }

    /**
     * Uploads the local medications and categories, then replaces both tables for the current user
     * with the server's lists. The delete runs first inside each transaction, so a null
     * medications list leaves no medications stored for the user.
     */
    public final void syncConfiguration(ApiClient apiClient, long lastSync) {
        ServerConfiguration configuration = new ServerConfiguration();
        configuration.medications = this.db.getMedications(true);
        configuration.categories = CategoryCache.categories;
        String body = apiClient.gson.toJson(configuration);
        // lastSync becomes part of the request path, formatted as a plain long.
        JSONObject json = apiClient.postJson(String.format("/diary/sync_v1/configuration/%1$s", Long.valueOf(lastSync)), body);
        json.toString();
        ServerConfiguration serverConfiguration = new Gson().fromJson(json.toString(), ServerConfiguration.class);
        MedicationRepository medicationRepository = MedicationRepository.getInstance();
        Context context = this.appContext;
        List<Medication> medications = serverConfiguration.medications;
        EntryStore medicationStore = EntryStore.getInstance(context);
        medicationStore.beginTransaction();
        try {
            medicationStore.database.execSQL("DELETE FROM medications_table WHERE " + EntryStore.userFilter());
            MedicationRepository.cache.clear();
            if (medications != null) {
                for (Medication medication : medications) {
                    // Each medication's server last_modified value is passed through to
                    // insertMedication.
                    medicationRepository.insertMedication(context, medication, medication.last_modified);
                }
            }
            medicationStore.markTransactionSuccessful();
        } finally {
            medicationStore.endTransaction();
            // syncEnabled is set to true on every path, including when the insertions threw.
            medicationStore.syncEnabled = true;
        }
        List<Category> list = serverConfiguration.categories;
        List updatedServerIds = serverConfiguration.updatedCategoryServerIds;
        EntryStore db2 = EntryStore.getInstance(context);
        db2.beginTransaction();
        try {
            db2.database.execSQL("DELETE FROM categories_table WHERE " + EntryStore.userFilter());
            if (list != null && list.size() != 0) {
                for (Category category : list) {
                    // Same upsert rule: a category is inserted when updateCategory reports 0 rows.
                    if (db2.updateCategory(category) == 0) {
                        db2.insertCategory(category);
                    }
                }
            }
            db2.markTransactionSuccessful();
        } finally {
            // Runs in finally, before endTransaction, so it is attempted even when the category
            // writes threw.
            db2.updateCategoryInputIds(updatedServerIds);
            db2.endTransaction();
            db2.syncEnabled = true;
            CategoryCache.reload(context);
        }
    }

    /**
     * Loads the server profile, or uses the one given, and applies it locally. It then pushes the
     * local settings and profile back to the server when they are newer. Any throwable is rethrown
     * unchecked.
     */
    public final UserProfile syncProfile(UserProfile profile) {
        try {
            UserProfile loadProfileFromServer = profile;
            if (loadProfileFromServer == null) {
                JSONObject profileJson = this.api.getJson("/user/profile/get_profile");
                profileJson.toString();
                loadProfileFromServer = new Gson().fromJson(profileJson.toString(), UserProfile.class);
            }
            // A second DiarySync with its own ApiClient does the local apply steps, while the
            // uploads go through this.api.
            DiarySync diarySync = new DiarySync(this.appContext);
            // Both local timestamps are read before the server profile is applied to device
            // preferences.
            long prefileTimestamp = PreferenceHelper.getPrefileTimestamp();
            long lastSyncTimestamp = PreferenceHelper.getLastSyncTimestamp();
            long profileLastChange = loadProfileFromServer.user.user_profile_last_change;
            long settingsLastChange = loadProfileFromServer.user.settings_last_change;
            if (loadProfileFromServer.applyToDevicePreferences(diarySync.appContext)) {
                if (!diarySync.db.profileExists(loadProfileFromServer)) {
                    diarySync.db.insertProfile(loadProfileFromServer);
                } else {
                    diarySync.db.updateProfile(loadProfileFromServer);
                }
            }
            // The photo is saved only when the server profile changed after the local profile
            // timestamp. Base64 flag 2 is NO_WRAP.
            if (prefileTimestamp < profileLastChange && loadProfileFromServer.user != null && loadProfileFromServer.user.profileImageBase64 != null) {
                byte[] decode = Base64.decode(loadProfileFromServer.user.profileImageBase64, 2);
                UiHelper.saveJpeg(BitmapFactory.decodeByteArray(decode, 0, decode.length), UiHelper.getProfileDir(this.appContext, loadProfileFromServer.getUserId()), "profile_photo");
            }
            diarySync.applyProfile(loadProfileFromServer, false);
            // The local data counts as newer when the server's settings change predates the last
            // sync, or the server's profile change predates the local profile timestamp. Example:
            // a local profile timestamp of 200 against a server change of 150 pushes both the
            // settings and the user.
            if (settingsLastChange < lastSyncTimestamp || profileLastChange < prefileTimestamp) {
                ServerSettings settings = loadProfileFromServer.settings;
                this.api.postJson("/user/settings/update", this.api.gson.toJson(settings)).toString();
                ServerUser serverUser = loadProfileFromServer.user;
                serverUser.getFullName(this.api.appContext);
                JSONObject json = this.api.postJson("/user/profile/update", this.api.gson.toJson(serverUser));
                serverUser.user_id = json.getInt("user_id");
                json.toString();
                ServerUser updatedUser = new Gson().fromJson(json.toString(), ServerUser.class);
                // The change times the server returns become the local timestamps, so the next
                // comparison starts from the server's values.
                PreferenceHelper.setPrefileTimestamp(updatedUser.user_profile_last_change);
                long serverSettingsLastChange = updatedUser.settings_last_change;
                TaggedHolder editor = PrefsHelper.edit(PreferenceHelper.appContext);
                editor.putLongPref(serverSettingsLastChange, "pref_timestamp");
                editor.commitEdits();
            }
            syncSubAccounts(loadProfileFromServer);
            return loadProfileFromServer;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final boolean applyProfile(UserProfile profile, boolean overwrite) {
        // Returns false without touching the database when initializeFromDevicePreferences returns
        // false. Database errors go to ApiClient.handleError, and the method still returns true.
        if (!profile.initializeFromDevicePreferences(this.appContext, overwrite)) {
            return false;
        }
        try {
            if (!this.db.profileExists(profile)) {
                this.db.insertProfile(profile);
            } else {
                this.db.updateProfile(profile);
            }
        } catch (Exception ex) {
            ApiClient.handleError(ex, this.appContext);
        }
        return true;
    }

    public final void loadPlanFeatures() {
        // PlanFeatureListTypeToken gives Gson the element type of the list.
        List list = (List) new Gson().fromJson(this.api.getText("/user/subscription/get_plan_features").toString(), new PlanFeatureListTypeToken().getType());
        TaggedHolder taggedHolder = PrefsHelper.edit(this.appContext, "PLAN_FEATURES_PREFS");
        ((SharedPreferences.Editor) taggedHolder.value).clear();
        // Editor.clear is applied before the puts when the edits are committed, whatever the call
        // order, so the stored set matches the server list exactly.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            PlanFeature planFeature = (PlanFeature) it.next();
            // Each feature name becomes a key that holds its availability code.
            taggedHolder.putIntPref(planFeature.getAvailabilityCode(), planFeature.feature);
        }
        taggedHolder.commitEdits();
    }

    /**
     * Refreshes account verification, subscription, plan features and ad flags. The listener is
     * called in finally on every path. It receives null when checkProfile threw before returning.
     */
    public final void checkAccount(CheckUserProfileListener checkUserProfileListener) {
        CheckUserProfile checkProfile = null;
        SubscriptionManager subscriptionManager = null;
        try {
            this.api.syncServerTime();
            checkProfile = this.api.checkProfile();
            TaggedHolder namedEditor = PrefsHelper.edit(this.appContext, "CONNECTION_PREFERENCES");
            boolean z = checkProfile.email_verified;
            // A sub-account, one with a non-null parent_user_id, counts as verified whatever
            // email_verified says.
            if (checkProfile.parent_user_id != null) {
                z = true;
            }
            namedEditor.putBooleanPref("PREF_ACCOUNT_VERIFIED", z);
            namedEditor.commitEdits();
            subscriptionManager = new SubscriptionManager(this.appContext);
            subscriptionManager.waitForConnection();
            subscriptionManager.refreshPlans();
            PurchaseInfo purchaseInfo = subscriptionManager.pendingPurchase;
            // An unacknowledged pending purchase is handled first. Otherwise syncSubscription
            // runs.
            if (purchaseInfo != null && purchaseInfo.purchase != null && !purchaseInfo.purchase.isAcknowledged()) {
                subscriptionManager.handlePurchase(subscriptionManager.pendingPurchase.purchase, 0);
            } else {
                subscriptionManager.syncSubscription();
            }
            loadPlanFeatures();
            // -1 marks a count that has not been fetched, so the request is made only while the
            // static field still holds -1. The final character of the response is dropped before
            // parsing.
            if (CountryFormats.cachedIndex == -1) {
                String text = this.api.getText("/stats/common_stats/get_patterns_count");
                CountryFormats.cachedIndex = Integer.parseInt(text.substring(0, text.length() - 1));
            }
            ServerSubscription serverSubscription = subscriptionManager.subscription;
            boolean z2;
            if (serverSubscription != null) {
                Subscription subscription = serverSubscription.subscription;
                // The account is free when there is no subscription, no plan, or a plan of type
                // free. Ads are enabled only for free accounts that lack the no-ads flag.
                z2 = serverSubscription.plan == null || "free".equals(serverSubscription.plan.type);
            } else {
                z2 = true;
            }
            checkProfile.isFree = z2;
            SharedPreferences prefs = PreferenceHelper.prefs;
            checkProfile.digaExpiration = 0L;
            boolean noAds = AdsManager.noAds = checkProfile.isNoAdsFlag();
            AdsManager.adsEnabled = z2 && !noAds;
            // For premium accounts, any bound BLE service is unbound and the singleton is dropped
            // before a new service is started.
            if (subscriptionManager.isPremium()) {
                BleServiceStarter starter = BleServiceStarter.instance;
                if (starter != null && starter.service != null) {
                    ServiceConnectionListener connection = starter.connection;
                    starter.context.unbindService(connection);
                    starter.service = null;
                }
                BleServiceStarter.instance = null;
                BleServiceStarter.startBleService(this.appContext);
            }
        } catch (Exception e) {
            ApiClient.handleError(e, this.appContext);
        } finally {
            // The connection is ended even on failure. Errors from ending it are only logged, so
            // the listener still runs.
            if (subscriptionManager != null) {
                try {
                    subscriptionManager.endConnection();
                } catch (Exception e2) {
                    Log.getStackTraceString(e2);
                }
            }
            checkUserProfileListener.onProfileChecked(checkProfile);
        }
    }

    public final void fetchAll(boolean checkOnly, CheckUserProfileListener checkUserProfileListener) {
        // Returns as soon as the threads are started, without waiting for either runnable.
        if (!checkOnly) {
            // When checkOnly is false, both runnables run at the same time on separate threads.
            new Thread(new SyncAccountRunnable(this, checkUserProfileListener, 0)).start();
        }
        new Thread(new SyncAccountRunnable(this, checkUserProfileListener, 1)).start();
    }

    public final String exportEntries(int i, TaggedHolder taggedHolder) {
        Cursor cursor = null;
        System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        try {
            String userFilterFor = EntryStore.userFilterFor(i);
            this.db.ensureOpen();
            cursor = this.db.database.rawQuery("SELECT * FROM entries_table WHERE " + userFilterFor + " AND sync_flags=1", null);
            cursor.moveToFirst();
            taggedHolder.value = Integer.valueOf(cursor.getCount());
            sb.append(taggedHolder.value + "\n");
            for (LogEntry entry = EntryStore.nextEntry(cursor); entry != null; entry = EntryStore.nextEntry(cursor)) {
                entry.appendTo(sb);
                sb.append("\n");
            }
        } finally {
            EntryStore.closeCursor(cursor);
            System.currentTimeMillis();
        }
        return sb.toString();
    }

    /**
     * syncProfile and syncSettings sync the profile, syncConfiguration the configuration,
     * syncEntries entries, syncEntryPhotos entry photos and syncFood food.
     * Each step's timestamp is stored per user.
     */
    public final String sync(UserProfile userProfile, boolean syncProfile, boolean syncSettings, boolean syncConfiguration, boolean syncEntries, boolean syncEntryPhotos, boolean syncFood) {
        System.currentTimeMillis();
        String result;
        try {
            // Server time is refreshed first, so the per-step timestamps below are taken from it.
            this.api.syncServerTime();
            long lastSyncTimestamp = PreferenceHelper.getLastSyncTimestamp();
            boolean settingsChanged = false;
            if (syncProfile || syncSettings) {
                synchronized (syncLock) {
                    // The profile step runs only when this object's userId still equals the
                    // current user, because the short-circuit skips syncProfile otherwise.
                    // PREFS_UPDATED_FLAG is set when the server's settings changed after the last
                    // sync.
                    if (!(this.userId != PreferenceHelper.getCurrentUserId() || lastSyncTimestamp >= syncProfile(userProfile).user.settings_last_change)) {
                        TaggedHolder editor = PrefsHelper.edit(this.appContext);
                        settingsChanged = true;
                        editor.putBooleanPref("PREFS_UPDATED_FLAG", true);
                        editor.commitEdits();
                    }
                }
            }
            boolean entriesChanged = false;
            boolean foodChanged = false;
            boolean photosChanged = false;
            PrefsHelper prefsHelper = new PrefsHelper(this.appContext, 15);
            if (syncConfiguration) {
                long lastConfigurationSync = prefsHelper.getLong(this.userId, "AUTO_SYNC_CONFIGURATION_TIMESTAMP");
                // Captured before the request, so changes made during the request fall after the
                // stored timestamp and lie inside the next sync's window.
                long configurationServerTime = PreferenceHelper.getServerTimeMillis();
                syncConfiguration(this.api, lastConfigurationSync);
                TaggedHolder editor = PrefsHelper.edit(this.appContext);
                editor.putLongKeyed(this.userId, configurationServerTime, "AUTO_SYNC_CONFIGURATION_TIMESTAMP");
                editor.commitEdits();
            }
            if (syncEntries) {
                TaggedHolder taggedHolder = new TaggedHolder();
                // Taken before the export, so resetSyncFlags uses a time from before the upload.
                long serverTimeMillis = PreferenceHelper.getServerTimeMillis();
                String exportEntries = exportEntries(this.userId, taggedHolder);
                if (((Integer) taggedHolder.value).intValue() > 0) {
                    HashSet pendingWork = SyncWorker.activeSyncs;
                }
                long lastEntriesSync = prefsHelper.getLong(this.userId, "AUTO_SYNC_ENTRIES_TIMESTAMP");
                long entriesSyncTime = PreferenceHelper.getServerTimeMillis();
                Objects.toString(taggedHolder.value);
                System.currentTimeMillis();
                TaggedHolder timestampHolder = new TaggedHolder();
                SyncState syncState = new SyncState();
                syncState.needsRefresh = false;
                syncState.lastSyncTime = 0L;
                syncState.knownInputIds = null;
                syncState.userInputIndexCreated = false;
                syncState.indexesDropped = false;
                syncState.photosChanged = false;
                syncEntries(exportEntries, lastEntriesSync, timestampHolder, syncState);
                // Pending flags are reset only after syncEntries returns. If it throws, the rows
                // keep sync_flags=1 and are exported again on the next sync.
                this.db.resetSyncFlags(this.userId, serverTimeMillis);
                entriesChanged = syncState.needsRefresh;
                if (entriesChanged) {
                    HashSet pendingWork = SyncWorker.activeSyncs;
                }
                Object lastTimestamp = timestampHolder.value;
                if (lastTimestamp != null) {
                    // A timestamp reported by the handler overrides the server time captured
                    // earlier.
                    entriesSyncTime = ((Long) lastTimestamp).longValue();
                }
                TaggedHolder editor = PrefsHelper.edit(this.appContext);
                editor.putLongKeyed(this.userId, entriesSyncTime, "AUTO_SYNC_ENTRIES_TIMESTAMP");
                editor.commitEdits();
            }
            if (syncEntryPhotos) {
                long lastPhotosSync = prefsHelper.getLong(this.userId, "AUTO_SYNC_PHOTOS_TIMESTAMP");
                long serverTimeMillis = PreferenceHelper.getServerTimeMillis();
                photosChanged = downloadPhotos(this.api, this.api.getPhotos(lastPhotosSync), serverTimeMillis);
                TaggedHolder editor = PrefsHelper.edit(this.appContext);
                // downloadPhotos has already written this key when every line succeeded. It is
                // written again here on every path that returns normally.
                editor.putLongKeyed(this.userId, serverTimeMillis, "AUTO_SYNC_PHOTOS_TIMESTAMP");
                editor.commitEdits();
            }
            if (syncFood) {
                long lastFoodSync = prefsHelper.getLong(this.userId, "AUTO_SYNC_FOOD_TIMESTAMP");
                // Local changes are gathered before the food timestamp is captured. The server's
                // reply is applied first, and the food photos are downloaded after it.
                FoodSyncData loadFoodSyncData = loadFoodSyncData(lastFoodSync);
                long serverTimeMillis = PreferenceHelper.getServerTimeMillis();
                foodChanged = applyFoodSync(this.api, this.api.syncFood(loadFoodSyncData, lastFoodSync));
                // Food photo downloads count toward photosChanged, so they produce SYNCED_ENTRIES
                // or SYNCED_ALL rather than SYNCED_FOOD.
                photosChanged |= downloadImages(this.api, this.api.getFoodPhotos(lastFoodSync));
                TaggedHolder editor = PrefsHelper.edit(this.appContext);
                editor.putLongKeyed(this.userId, serverTimeMillis, "AUTO_SYNC_FOOD_TIMESTAMP");
                editor.commitEdits();
            }
            // Settings only gives SYNCED_SETTINGS, entriesOrPhotosChanged alone gives SYNCED_ENTRIES,
            // foodChanged alone gives SYNCED_FOOD, both give SYNCED_ALL, and none gives SYNCED_NOTHING.
            boolean entriesOrPhotosChanged = entriesChanged | photosChanged;
            if (settingsChanged && !entriesOrPhotosChanged && !foodChanged) {
                result = "SYNCED_SETTINGS";
            } else if (entriesOrPhotosChanged && !foodChanged) {
                result = "SYNCED_ENTRIES";
            } else if (entriesOrPhotosChanged || !foodChanged) {
                result = entriesOrPhotosChanged ? "SYNCED_ALL" : "SYNCED_NOTHING";
            } else {
                result = "SYNCED_FOOD";
            }
        } catch (Exception ex) {
            // rethrowError never returns normally
            ApiClient.rethrowError(ex, this.appContext);
            // Never reached, but it keeps result definitely assigned on every path that reaches the
            // return.
            throw null;
        } finally {
            // Runs even when the sync threw. The flag is removed before the follow-up entries-only
            // sync, so the recursive call does not repeat the fix unless the flag is set again.
            // The follow-up runs only when some rows were fixed.
            if (PreferenceManager.getDefaultSharedPreferences(this.appContext).getBoolean("FIX_DUPLICATES", false) && syncEntries) {
                int fixDuplicateEntries = EntryStore.getInstance(this.appContext).fixDuplicateEntries();
                TaggedHolder editor = PrefsHelper.edit(this.appContext);
                editor.removePref("FIX_DUPLICATES");
                editor.commitEdits();
                if (fixDuplicateEntries > 0) {
                    sync(null, false, false, false, true, false, false);
                }
            }
            System.currentTimeMillis();
        }
        return result;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so any throwable, checked or not, is thrown unchanged.
        // The RuntimeException return type lets callers write throw rethrow(x) to end a path.
        throw (T) thrown;
    }
}
