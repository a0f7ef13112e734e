/*
 * Connects the food screens to the local SQLite store. A search runs a filtered query and then
 * loads each food's details, all inside one transaction. saveFood, setFavorite and syncRecentFoods
 * write through EntryStore and then request a background sync with ReportUtils.startSync. Static
 * helpers build the column list used in SELECTs, assign serving input ids from the server clock,
 * name external data sources and combine ingredient nutrients into one serving. bindFood,
 * bindServing and bindFavorite fill the prepared insert or update statements held in fields, in
 * the order of foodColumns, servingColumns and favoriteColumns.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import api.ApiClient;

import app.insulin.PreferenceHelper;
import app.prefs.PrefsHelper;
import app.prefs.TaggedHolder;
import app.sync.ReportUtils;

import com.garrotix.comm.dto.food.FavoriteFood;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodFilter;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.RecentFood;
import com.garrotix.comm.dto.food.Serving;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 *
 * Food data repository. Provides high level methods to interact with the food data
 * stored in the database.
 *
 */

public final class FoodRepository {
    public final Context context;
    public final EntryStore db;
    public final ApiClient store;

    /**
     * db comes from EntryStore.getInstance rather than being built here, while a new ApiClient is
     * created for each repository.
     */
    public FoodRepository(Context context) {
        this.context = context;
        this.store = new ApiClient(context);
        this.db = EntryStore.getInstance(context);
    }

    /**
     * True only when all four conditions hold: the network is connected, the feature flag is on,
     * the 'food_search_offline_only' preference is off (a missing preference counts as off), and
     * the current user id is above 0.
     */
    public final boolean canSync() {
        return PreferenceHelper.isNetworkConnected(context) && PreferenceHelper.isFeatureFlagEnabled() &&
                !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("food_search_offline_only", false) &&
                PreferenceHelper.getCurrentUserId() > 0;
    }

    /**
     * Runs the filter's WHERE, LIMIT and ORDER clause against the food table and turns each row
     * into a FoodDetails with its favorite flag. It then lets db.getFoodDetails complete each
     * entry by its input_id. Returns an empty list, not null, when nothing matches.
     */
    public final ArrayList searchFoods(FoodFilter filter) {
        ArrayList<FoodDetails> localFoods = new ArrayList<>();

        long start;

        // ---- local food database search ----
        start = System.currentTimeMillis();

        // The transaction spans both the query and the per-food detail reads. endTransaction sits
        // in the outer finally, so it runs even if the query throws.
        db.beginTransaction();
        try {

        String sql = "SELECT " + foodSelectColumns + ", favorites.deleted as favorite_deleted FROM food as food "
                + filter.createWhereClauseWithLimitAndOrder(PreferenceHelper.getCurrentUserId());
        db.ensureOpen();
        Cursor cursor = null;
        try {
            cursor = db.database.rawQuery(sql, null);
            // nextPage advances once per call, right after the query runs, even if reading the
            // rows fails later.
            filter.nextPage++;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                FoodDetails fd = new FoodDetails();
                fd.food = EntryStore.foodFromCursor(cursor);
                // The SELECT names favorites.deleted, so the filter's clause must bring in a
                // favorites table. With 1 as the fallback, only a stored 0 marks the food as
                // favorite.
                fd.is_favorite = EntryStore.getInt(cursor, "favorite_deleted", 1) == 0;
                localFoods.add(fd);
                cursor.moveToNext();
            }
        } finally {
            EntryStore.closeCursor(cursor);
        }

        // Details are loaded after the cursor is closed, so only one cursor is open at a time.
        // Each FoodDetails is filled in place.
        for (FoodDetails fd : localFoods) {
            db.getFoodDetails(fd.food.input_id, fd);
        }

        } finally {
            db.endTransaction();
        }

        long finish = System.currentTimeMillis();

        return localFoods;
    }

    /**
     * Stores the favorite flag as a soft-delete row in favorite_food, keyed by input_id and the
     * current user. Unfavoriting writes deleted = true instead of removing the row. Returns true
     * only when the food ends up marked favorite and the write took effect.
     */
    public final boolean setFavorite(FoodDetails item, boolean isFavorite) {
        FavoriteFood favoriteFood = new FavoriteFood();
        favoriteFood.food_id = item.food.food_id;
        favoriteFood.input_id = item.food.input_id;
        favoriteFood.date_modified = PreferenceHelper.getServerTimeMillis();
        favoriteFood.user_id = PreferenceHelper.getCurrentUserId();

        favoriteFood.deleted = (isFavorite == false);
        final boolean result;

        SQLiteDatabase updateDatabase = db.database;
        db.ensureOpen();
        // Update comes first; a new row is inserted only if no row matched the input_id for the
        // current user, so repeated toggles reuse the existing row.
        if (updateDatabase.update("favorite_food", EntryStore.favoriteFoodValues(favoriteFood),
                "input_id=" + favoriteFood.input_id + EntryStore.andUserFilter(), null) == 0) {
            // no existing record was updated, insert a new one
            SQLiteDatabase insertDatabase = db.database;
            db.ensureOpen();
            final long rowId = insertDatabase.insert("favorite_food", null, EntryStore.favoriteFoodValues(favoriteFood));
            // An insert that fails (rowId -1) or that stores an unfavorite row reports false.
            // Example: unfavoriting a food that was never favorited inserts deleted = true and
            // returns false.
            if (rowId == -1 || favoriteFood.deleted) {
                result = false;
            } else {
                result = true;
            }
        } else {
            // the existing record was updated with the new deleted flag:
            // if (deleted) => REMOVED ELSE ADDED
            result = !favoriteFood.deleted;
        }

        // A sync is requested whichever branch ran, with only the last flag set.
        ReportUtils.startSync(context, false, false, false, false, false, true);

        return result;
    }

    /**
     * Prepares a food for storage and saves it with all its servings. It stamps the modified time
     * from the server clock and sets the created time on first save. A food with no owner is
     * copied into a new food owned by the current user. New foods get an input_id from the device
     * clock, and the language gets a default. Any ingredient food without an input_id is saved
     * first.
     */
    public final void saveFood(FoodDetails foodDetails) {
        // update date modified first
        foodDetails.food.date_modified = PreferenceHelper.getServerTimeMillis();

        // if this is a new entry, set date created too
        if (foodDetails.food.date_created == 0) {
            foodDetails.food.date_created = foodDetails.food.date_modified;
        }

        if (foodDetails.food.user_id == null) {
            // a food without an owner is saved as a new copy owned by the current user
            foodDetails.food.parent_id = foodDetails.food.food_id;
            foodDetails.food.food_id = 0L; // not assigned yet
            foodDetails.food.input_id = 0L; // this will be a new food with new input_id
            foodDetails.food.user_id = PreferenceHelper.getCurrentUserId();
        }

        if (foodDetails.food.input_id == 0) {
            // Device-clock milliseconds become the new input_id, unlike the timestamps above,
            // which use the server clock.
            foodDetails.food.input_id = System.currentTimeMillis();
        }

        if (foodDetails.food.language == null || foodDetails.food.language.isEmpty()) {
            // A null or empty language both fall back to PreferenceHelper.getLanguage2().
            foodDetails.food.language = PreferenceHelper.getLanguage2();
        }

        // save any new ingredients that were not yet saved into the database
        if (foodDetails.ingredients != null) {
            long timestamp = PreferenceHelper.getServerTimeMillis();
            // New ingredients and their servings get negative ids counting down from minus the
            // server time, so they never equal the positive time-based ids assigned in this
            // method. Example with time 5000: the first new ingredient gets input_id -5000 and its
            // unset serving -5001; the next ingredient gets -5002.
            long id = -timestamp;
            for (IngredientDetails details : foodDetails.ingredients) {
                if (details.food.input_id != 0) {
                    // ingredient input ID was assigned, thus this
                    // is not a new food, no need to insert it further
                    continue;
                }

                FoodDetails ing = new FoodDetails();
                // The ingredient's own Food object is reused, so the owner, input_id and dates
                // written here also change details.food in the caller's ingredient list.
                ing.food = details.food;
                ing.food.user_id = PreferenceHelper.getCurrentUserId();
                ing.food.input_id = id;
                ing.food.date_created = timestamp; // assign creation date
                ing.food.date_modified = timestamp; // assign modified date
                id--;

                ing.servings = new ArrayList<>();
                ing.servings.add(details.serving);
                // A serving that already has an id keeps it and uses no number from the countdown.
                if (details.serving.serving_input_id == 0L) {
                    details.serving.serving_input_id = id;
                    id--;
                }

                FoodRepository.assignServingIds(ing.servings);

                // Each new ingredient is stored as a food of its own before the parent food is
                // saved.
                db.saveFoodDetails(ing);
            }
        }

        // finally, save food and all servings
        FoodRepository.assignServingIds(foodDetails.servings);
        // Servings of the main food that lack an id get consecutive ids from the server time, and
        // then the food and its servings are written.
        db.saveFoodDetails(foodDetails);

        ReportUtils.startSync(context, false, false, false, false, false, true);
    }

    /**
     * Replaces the recent-food entry of each given food for the current user, deleting and then
     * inserting it with a fresh server timestamp, all in one transaction, and then requests a
     * sync. A failure anywhere is logged instead of thrown; markTransactionSuccessful is then
     * skipped, so the batch is never marked successful.
     */
    public final void syncRecentFoods(ArrayList<Food> recentFoods) {
        db.ensureOpen();
        db.beginTransaction();
        try {
            // each food's recent entry is replaced: the old one is deleted, then a new one inserted
            for (Food food : recentFoods) {
                // add food to recent foods list
                RecentFood recentFood = new RecentFood();
                recentFood.user_id = PreferenceHelper.getCurrentUserId();
                recentFood.food_id = food.food_id;
                recentFood.food_input_id = food.input_id;
                recentFood.timestamp = PreferenceHelper.getServerTimeMillis();
                db.deleteRecentFood(recentFood);
                db.insertRecentFood(recentFood);
            }

            db.markTransactionSuccessful();
            // Listeners are notified only when sync is enabled on the store, and only after the
            // batch has been marked successful.
            if (db.syncEnabled) {
                db.notifyChanged();
            }
        } catch (final Exception e) {
            Log.e("FoodRepository", "syncRecentFoods failed", e);
        } finally {
            db.endTransaction();
        }

        // request sync
        ReportUtils.startSync(context, false, false, false, false, false, true);
    }

    /**
     * Runs a bundled SQL script from assets once per tag, and records success in the preference
     * 'FOOD_INITIALIZED' + tag (for example 'FOOD_INITIALIZEDen' for tag 'en'). The flag is set
     * only when the script reports more than 0 affected rows. A script that changes nothing, or an
     * IOException, leaves the flag unset, so the next call runs the script again.
     */
    public static void initFoodsFromAsset(Context context, String assetName, String tag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean notDownloadedYet = !prefs.getBoolean("FOOD_INITIALIZED".concat(tag), false);
        if (notDownloadedYet) {
            long start = System.currentTimeMillis();

            BufferedInputStream fin = null;
            try {
                fin = new BufferedInputStream(context.getAssets().open(assetName));
                final EntryStore db = EntryStore.getInstance(context);
                int affected = db.executeSqlScript(fin);
                if (affected > 0) {
                    TaggedHolder holder = PrefsHelper.edit(context);
                    holder.putBooleanPref("FOOD_INITIALIZED".concat(tag), true);
                    holder.commitEdits();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed even when opening the store or running the script throws.
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException ignored) {
                    }
                }
                long end = System.currentTimeMillis();
            }
        }
    }

    /**
     * Column order here is the order of the parameters bindFood binds, 1 to 19, and the order of
     * foodSelectColumns.
     */
    public static final String[] foodColumns = {
            "food_type", "user_id", "is_public", "input_id",
            "date_created", "date_modified", "name", "barcode", "language", "food_id", "brand",
            "parent_id", "has_ingredients", "glycemic_index", "external_source_code",
            "external_source_id", "photo_id", "photo_timestamp", "is_deleted"
    };

    public static final String foodSelectColumns;

    static {
        // Builds 'food.food_type as food_type,food.user_id as user_id,…'. Each column is qualified
        // with the food alias, so columns that favorite_food also has, such as user_id and
        // input_id, do not clash in the searchFoods join.
        String[] foodSelectArray = new String[foodColumns.length];
        for (int i = 0; i < foodColumns.length; ++i) {
            foodSelectArray[i] = "food." + foodColumns[i] + " as " + foodColumns[i];
        }
        foodSelectColumns = TextUtils.join(",", foodSelectArray);
    }

    /**
     * Same order as the parameters bindServing fills, 21 in all.
     */
    public static final String[] servingColumns = {
            "serving_id", "food_id", "food_input_id", "serving_input_id", "date_created", "date_modified",
            "serving", "serving_size", "is_deleted", "coeff_per_100", "total_carbs", "total_fat",
            "protein", "calories", "saturated_fat", "trans_fat", "fiber", "sugars", "sodium",
            "cholesterol", "alcohol"
    };

    /**
     * Unit strings ml, g, oz and fl oz, in one static set shared by all callers.
     */
    public static final HashSet units = new HashSet<String>();

    static {
        units.add("ml");
        units.add("g");
        units.add("oz");
        units.add("fl oz");
    }

    /**
     * Maps an external_source_code to a display name: for example, 3 gives 'OPEN FOOD FACTS'.
     * Codes with no case, such as 10 or any negative value, give 'UNKNOWN'.
     */
    public static String sourceName(int externalSourceCode) {
        String s = "UNKNOWN";

        switch (externalSourceCode) {
            case 0:
                s = "DIABETES:M USER";
                break;
            case 1:
                s = UsdaFoodSearch.NONE > 0 ? "USDA" : "USDA";
                break;
            case 2:
                s = "FNDDS";
                break;
            case 3:
                s = "OPEN FOOD FACTS";
                break;
            case 4:
                s = "MC CANCE";
                break;
            case 5:
                s = "OPEN CANADA NUTRIENT FILE";
                break;
            case 6:
                s = "EDAMAM";
                break;
            case 7:
                s = "FatSecret";
                break;
            case 8:
                s = "BEDCA";
                break;
            case 9:
                s = "DIABETES:M";
                break;
            case 11:
                s = "FINELI";
                break;
        }

        return s;
    }

    // servings without a serving_input_id get consecutive ids starting at the current server time
    public static void assignServingIds(List<Serving> servings) {
        if (servings == null) return;

        // Example: with server time 1000, servings with ids 0, 42 and 0 become 1000, 42 and 1001.
        // A null list is ignored.
        long id = PreferenceHelper.getServerTimeMillis();
        for (Serving s : servings) {
            if (s.serving_input_id == 0) {
                s.serving_input_id = id++;
            }
        }
    }

    /**
     * Prepared statements that the bind methods use directly. Nothing in this class assigns them,
     * so they must be set before any bind call.
     */
    public SQLiteStatement insertFoodStatement;
    public SQLiteStatement updateFoodStatement;

    public SQLiteStatement insertServingStatement;
    public SQLiteStatement updateServingStatement;

    /**
     * The order the parameters of bindFavorite follow, six columns.
     */
    public final String[] favoriteColumns = {
            "user_id", "food_id", "input_id",
            "date_created", "date_modified", "deleted"
    };

    public SQLiteStatement insertFavoriteStatement;
    public SQLiteStatement updateFavoriteStatement;

    /**
     * Picks the update statement when receivedUserId is given and the insert statement otherwise,
     * binds the 19 food columns in foodColumns order, and returns the statement without executing
     * it. A null barcode, brand, parent_id, external_source_id or photo_id binds SQL NULL, while a
     * null language binds an empty string. user_id must be non-null because it is unboxed.
     */
    public final SQLiteStatement bindFood(Food item, Long receivedUserId) {
        SQLiteStatement insert = (receivedUserId != null) ? updateFoodStatement : insertFoodStatement;
        // fill values
        int i = 1;
        insert.bindString(i++, item.food_type);
        insert.bindLong(i++, item.user_id.intValue());
        insert.bindLong(i++, item.is_public ? 1 : 0);
        insert.bindLong(i++, item.input_id);
        insert.bindLong(i++, item.date_created);
        insert.bindLong(i++, item.date_modified);
        insert.bindString(i++, item.name);

        if (item.barcode == null) {
            insert.bindNull(i++);
        } else {
            insert.bindString(i++, item.barcode);
        }

        final String lang = item.language != null ? item.language : "";
        insert.bindString(i++, lang);

        insert.bindLong(i++, item.food_id);

        if (item.brand == null) {
            insert.bindNull(i++);
        } else {
            insert.bindString(i++, item.brand);
        }

        if (item.parent_id == null) {
            insert.bindNull(i++);
        } else {
            insert.bindLong(i++, item.parent_id);
        }

        insert.bindLong(i++, item.has_ingredients ? 1 : 0);
        insert.bindLong(i++, item.glycemic_index);
        insert.bindLong(i++, item.external_source_code);

        if (item.external_source_id == null) {
            insert.bindNull(i++);
        } else {
            insert.bindString(i++, item.external_source_id);
        }

        if (item.photo_id == null) {
            insert.bindNull(i++);
        } else {
            insert.bindLong(i++, item.photo_id);
        }

        insert.bindLong(i++, item.photo_timestamp);
        insert.bindLong(i++, item.is_deleted ? 1 : 0);

        // An update adds parameter 20 for the current user id and parameter 21 for receivedUserId,
        // which the update statement must declare.
        if (receivedUserId != null) {
            // ---- ---- for update purpose only ---- ----
            insert.bindLong(i++, PreferenceHelper.getCurrentUserId()); // current user id
            insert.bindLong(i++, receivedUserId);
        }

        return insert;
    }


    /**
     * Follows the same selection rule as bindFood: it binds the 21 servingColumns in order, plus
     * receivedUserId as parameter 22 for updates. The serving text goes through bindString, which
     * rejects null.
     */
    public final SQLiteStatement bindServing(Serving item, Long receivedUserId) {
        SQLiteStatement insert = (receivedUserId != null) ? updateServingStatement : insertServingStatement;
        // fill values
        int i = 1;
        insert.bindLong(i++, item.serving_id);
        insert.bindLong(i++, item.food_id);
        insert.bindLong(i++, item.food_input_id);
        insert.bindLong(i++, item.serving_input_id);
        insert.bindLong(i++, item.date_created);
        insert.bindLong(i++, item.date_modified);
        insert.bindString(i++, item.serving);
        insert.bindDouble(i++, item.serving_size);
        insert.bindLong(i++, item.is_deleted ? 1 : 0);
        insert.bindDouble(i++, item.coeff_per_100);
        insert.bindDouble(i++, item.total_carbs);
        insert.bindDouble(i++, item.total_fat);
        insert.bindDouble(i++, item.protein);
        insert.bindDouble(i++, item.calories);
        insert.bindDouble(i++, item.saturated_fat);
        insert.bindDouble(i++, item.trans_fat);
        insert.bindDouble(i++, item.fiber);
        insert.bindDouble(i++, item.sugars);
        insert.bindDouble(i++, item.sodium);
        insert.bindDouble(i++, item.cholesterol);
        insert.bindDouble(i++, item.alcohol);

        if (receivedUserId != null) {
            // ---- ---- for update purpose only ---- ----
            insert.bindLong(i++, receivedUserId);
        }

        return insert;
    }

    /**
     * Binds the six favoriteColumns; for an update, parameter 7 repeats the item's user_id and
     * parameter 8 is receivedUserId.
     */
    public final SQLiteStatement bindFavorite(FavoriteFood item, Long receivedUserId) {
        SQLiteStatement insert = (receivedUserId != null) ? updateFavoriteStatement : insertFavoriteStatement;
        int i = 1;
        insert.bindLong(i++, item.user_id);
        insert.bindLong(i++, item.food_id);
        insert.bindLong(i++, item.input_id);
        insert.bindLong(i++, item.date_created);
        insert.bindLong(i++, item.date_modified);
        insert.bindLong(i++, item.deleted ? 1 : 0);

        if (receivedUserId != null) {
            // ---- ---- for update purpose only ---- ----
            insert.bindLong(i++, item.user_id);
            insert.bindLong(i++, receivedUserId);
        }

        return insert;
    }

    /**
     * Returns a 100 g serving whose serving_input_id equals its creation time from the server
     * clock; nutrient fields keep the defaults of Serving.
     */
    public static Serving newDefaultServing() {
        Serving s = new Serving();
        s.date_created = PreferenceHelper.getServerTimeMillis();
        s.serving_input_id = s.date_created;
        s.serving = "g";
        s.serving_size = 100;
        return s;
    }

    /**
     * Builds one serving with the given unit and size, coeff_per_100 fixed at 1, and each nutrient
     * totalled over all ingredients. Example: ingredients with 50 and 30 calories give calories
     * 80.
     */
    public static Serving combineIngredients(String unit, float servingSize, List<IngredientDetails> ingredients) {
        Serving s = FoodRepository.newDefaultServing();
        s.serving = unit;
        s.serving_size = servingSize;
        s.coeff_per_100 = 1.0f;

        for (IngredientDetails ing : ingredients) {
            s.calories = Serving.getValue(s.calories) + ing.getCalories();
            s.total_carbs = Serving.getValue(s.total_carbs) + ing.getTotalCarb();
            s.total_fat = Serving.getValue(s.total_fat) + ing.getTotalFat();
            s.protein = Serving.getValue(s.protein) + ing.getProtein();
            s.saturated_fat = Serving.getValue(s.saturated_fat) + ing.getSaturatedFat();
            s.trans_fat = Serving.getValue(s.trans_fat) + ing.getTransFat();
            s.fiber = Serving.getValue(s.fiber) + ing.getFiber();
            s.sugars = Serving.getValue(s.sugars) + ing.getSugars();
            s.sodium = Serving.getValue(s.sodium) + ing.getSodium();
            s.cholesterol = Serving.getValue(s.cholesterol) + ing.getCholesterol();
            s.alcohol = Serving.getValue(s.alcohol) + ing.getAlcohol();
        }

        return s;
    }
}
