/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper. A new file gets the
 * current schema from onCreate: entries_table with the indexes EntryStore.createIndexes adds, the
 * older food and favorites tables, the user profile, medication and category tables, and then the
 * newer food tables from createFoodTables. An existing file goes through onUpgrade, whose
 * fall-through switch runs every version step after the stored one. Steps 2 and 8 rebuild
 * entries_table by renaming it, creating the new table and copying selected columns. Step 16 also
 * rewrites the medication and food-list text in each entry. Many statements go through
 * execSchemaStep, so a step may re-create a table or column that an earlier rebuild already made.
 */
package app.database;

import app.ui2.UiHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garrotix.comm.dto.Medication;
import com.garrotix.comm.dto.food.LogEntryFood;

import java.util.ArrayList;
import java.util.Map;

/**
 * Owns the local file "GarroTix.db". onCreate builds the current schema in one pass, and
 * onUpgrade replays every step from the stored version up to DB_VERSION.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper as the target version. If this is raised without adding a
     * matching case to onUpgrade's switch, an upgrade from the old top version matches no case:
     * nothing runs and the new number is still recorded.
     */
    static final int DB_VERSION = 18;

    /**
     * Tables and indexes that already exist are kept (see execSchemaStep). It runs from onCreate
     * and from the version 16 upgrade step.
     */
    public static void createFoodTables(SQLiteDatabase db) {
        // No column is declared PRIMARY KEY, so SQLite keys rows by its implicit rowid. The schema
        // itself does not stop two rows from sharing a food_id or input_id. Rows need input_id,
        // date_created and name; food_type falls back to 'food'.
        execSchemaStep(db,
                "CREATE table food (\n"
                        +"food_id INTEGER,\n"
                        +"input_id INTEGER NOT NULL,\n"
                        +"date_created INTEGER NOT NULL,\n"
                        +"date_modified INTEGER,\n"
                        +"name TEXT NOT NULL,\n"
                        +"brand TEXT,\n"
                        +"user_id INTEGER,\n"
                        +"parent_id INTEGER,\n"
                        +"language TEXT,\n"
                        +"has_ingredients INTEGER DEFAULT 0,\n"
                        +"is_public INTEGER default 0,\n"
                        +"glycemic_index INTEGER DEFAULT -1,\n"
                        +"external_source_code INTEGER DEFAULT 9,\n"
                        +"external_source_id TEXT,\n"
                        +"barcode TEXT,\n"
                        +"photo_id INTEGER,\n"
                        +"photo_timestamp INTEGER DEFAULT 0,\n"
                        +"is_deleted INTEGER DEFAULT 0,\n"
                        +"food_type TEXT NOT NULL DEFAULT 'food'\n"
                        +");\n");
        // Each index is its own step, so an index that already exists is skipped without stopping
        // the ones after it.
        execSchemaStep(db, "CREATE INDEX food_user_id_idx ON food (user_id);\n");
        execSchemaStep(db, "CREATE INDEX food_input_id_idx ON food (input_id);\n");
        execSchemaStep(db, "CREATE INDEX food_last_modified_idx ON food (date_modified);\n");
        execSchemaStep(db, "CREATE INDEX food_name_idx ON food (name);\n");

        // favorite_food, like every table in this method, declares no FOREIGN KEY. Whether its
        // food_id points at a real food row is left to the code that writes it.
        execSchemaStep(db,
                "CREATE table favorite_food (\n"
                        +"favorite_food_id INTEGER,\n"
                        +"date_created INTEGER NOT NULL,\n"
                        +"date_modified INTEGER,\n"
                        +"food_id INTEGER,\n"
                        +"user_id INTEGER NOT NULL,\n"
                        +"input_id INTEGER NOT NULL,\n"
                        +"deleted INTEGER DEFAULT 0\n"
                        +");\n");
        execSchemaStep(db, "CREATE INDEX favorite_food_user_id_idx ON favorite_food (user_id);\n");

        // All four columns are NOT NULL. An insert must supply the food id, its input id, the user
        // and the timestamp.
        execSchemaStep(db,
                "CREATE table recent_food (\n"
                        +"food_id INTEGER NOT NULL,\n"
                        +"food_input_id INTEGER NOT NULL,\n"
                        +"user_id INTEGER NOT NULL,\n"
                        +"timestamp INTEGER NOT NULL\n"
                        +");\n");
        execSchemaStep(db, "CREATE INDEX recent_food_user_id_idx ON recent_food (user_id);\n");
        execSchemaStep(db, "CREATE INDEX recent_food_timestamp_idx ON recent_food (timestamp);\n");

        // A row inserted with only the NOT NULL columns gets serving 'g', serving_size 100 and
        // coeff_per_100 1. Each nutrient column gets -1 rather than NULL, so code reading these
        // columns sees -1 when no value was written.
        execSchemaStep(db,
                "CREATE table serving (\n"
                        +"serving_id INTEGER,\n"
                        +"food_input_id INTEGER NOT NULL,\n"
                        +"serving_input_id INTEGER NOT NULL,\n"
                        +"date_created INTEGER NOT NULL,\n"
                        +"date_modified INTEGER,\n"
                        +"food_id INTEGER,\n"
                        +"is_deleted INTEGER DEFAULT 0,\n"
                        +"serving TEXT NOT NULL DEFAULT 'g',\n"
                        +"serving_size REAL NOT NULL DEFAULT 100,\n"
                        +"coeff_per_100 REAL DEFAULT 1,\n"
                        +"calories real DEFAULT -1,\n"
                        +"total_fat real DEFAULT -1,\n"
                        +"saturated_fat real DEFAULT -1,\n"
                        +"trans_fat real DEFAULT -1,\n"
                        +"total_carbs real DEFAULT -1,\n"
                        +"fiber real DEFAULT -1,\n"
                        +"sugars real DEFAULT -1,\n"
                        +"protein real DEFAULT -1,\n"
                        +"sodium real DEFAULT -1,\n"
                        +"cholesterol real DEFAULT -1,\n"
                        +"alcohol real DEFAULT -1\n"
                        +");\n");
        execSchemaStep(db, "CREATE INDEX serving_input_id_idx ON serving (serving_input_id);\n");
        execSchemaStep(db, "CREATE INDEX serving_food_input_id_idx ON serving (food_input_id);\n");
        execSchemaStep(db, "CREATE INDEX serving_last_modified_idx ON serving (date_modified);\n");

        // Holds only an id, a code and a unit. food_supplement refers to it by supplement_id.
        execSchemaStep(db,
                "CREATE table supplement (\n"
                        +"supplement_id INTEGER NOT NULL,\n"
                        +"code TEXT NOT NULL,\n"
                        +"unit TEXT NOT NULL\n"
                        +");\n");

        execSchemaStep(db,
                "CREATE table food_supplement (\n"
                        +"food_id INTEGER NOT NULL,\n"
                        +"supplement_id INTEGER NOT NULL,\n"
                        +"value_per_100 REAL NOT NULL\n"
                        +");\n");
        // Because food_id is the leading column, this composite index also serves lookups that
        // filter on food_id alone, not only on the pair.
        execSchemaStep(db, "CREATE INDEX food_supplement_fk_idx ON food_supplement (food_id, supplement_id);\n");

        // Each row names an owning food and a component serving, both by id and by input id, plus
        // a quantity. The two indexes below cover lookups by owner_food_input_id and by
        // component_serving_input_id.
        execSchemaStep(db,
                "create table ingredient (\n" +
                        "ingredient_id INTEGER NOT NULL,\n" +
                        "owner_food_id INTEGER NOT NULL,\n" +
                        "owner_food_input_id INTEGER NOT NULL,\n" +
                        "component_serving_id INTEGER NOT NULL,\n" +
                        "component_serving_input_id INTEGER NOT NULL,\n" +
                        "component_quantity REAL NOT NULL\n" +
                        ");\n");
        execSchemaStep(db, "CREATE INDEX ingredient_owner_food_input_id_idx ON ingredient (owner_food_input_id);\n");
        execSchemaStep(db, "CREATE INDEX component_serving_input_id_idx ON ingredient (component_serving_input_id);\n");
    }

    /**
     * Moves every entries_table row whose exercise_index equals fromIndex to toIndex. If no row
     * matches, the update changes nothing and no error is raised.
     */
    public static void updateExerciseIndex(SQLiteDatabase db, int fromIndex, int toIndex) {
        ContentValues values = new ContentValues();
        values.put("exercise_index", toIndex);
        // Both indexes are ints concatenated into the WHERE clause. The update touches only rows
        // with exactly that value.
        db.update("entries_table", values, "exercise_index=" + fromIndex, null);
    }

    // Adds the google_fit_source column and remaps the old exercise index constants to the new ones,
    // going through temporary values so that old and new constants do not collide
    public static void migrateExerciseIndexes(SQLiteDatabase db) {
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN google_fit_source TEXT;");
        // Worked trace: a row with old value 2 goes to 2000 here and then to 5 in the second pass.
        // A row with old value 5 goes to 5000 and then to 11. If 2 had gone straight to 5, the
        // later move of 5 would also catch it and leave it at 11. Values absent from both passes,
        // such as 1 and 25, keep their number.
        updateExerciseIndex(db, 2, 2000);
        updateExerciseIndex(db, 3, 3000);
        updateExerciseIndex(db, 4, 4000);
        updateExerciseIndex(db, 5, 5000);
        updateExerciseIndex(db, 6, 6000);
        updateExerciseIndex(db, 7, 7000);
        updateExerciseIndex(db, 8, 8000);
        updateExerciseIndex(db, 9, 9000);
        updateExerciseIndex(db, 10, 10000);
        updateExerciseIndex(db, 11, 11000);
        updateExerciseIndex(db, 12, 12000);
        updateExerciseIndex(db, 13, 13000);
        updateExerciseIndex(db, 14, 14000);
        updateExerciseIndex(db, 15, 15000);
        updateExerciseIndex(db, 16, 16000);
        updateExerciseIndex(db, 17, 17000);
        updateExerciseIndex(db, 18, 18000);
        updateExerciseIndex(db, 19, 19000);
        updateExerciseIndex(db, 20, 20000);
        updateExerciseIndex(db, 21, 21000);
        updateExerciseIndex(db, 22, 22000);
        updateExerciseIndex(db, 23, 23000);
        updateExerciseIndex(db, 24, 24000);
        updateExerciseIndex(db, 26, 26000);
        // The second pass starts only after every old value has been parked at its value times
        // 1000. Each row is therefore moved to its final number exactly once.
        updateExerciseIndex(db, 2000, 5);
        updateExerciseIndex(db, 3000, 7);
        updateExerciseIndex(db, 4000, 10);
        updateExerciseIndex(db, 5000, 11);
        updateExerciseIndex(db, 6000, 18);
        updateExerciseIndex(db, 7000, 24);
        updateExerciseIndex(db, 8000, 26);
        updateExerciseIndex(db, 9000, 27);
        updateExerciseIndex(db, 10000, 28);
        updateExerciseIndex(db, 11000, 29);
        updateExerciseIndex(db, 12000, 33);
        updateExerciseIndex(db, 13000, 41);
        updateExerciseIndex(db, 14000, 97);
        updateExerciseIndex(db, 15000, 48);
        updateExerciseIndex(db, 16000, 62);
        updateExerciseIndex(db, 17000, 63);
        updateExerciseIndex(db, 18000, 67);
        updateExerciseIndex(db, 19000, 73);
        updateExerciseIndex(db, 20000, 79);
        updateExerciseIndex(db, 21000, 87);
        updateExerciseIndex(db, 22000, 88);
        updateExerciseIndex(db, 23000, 90);
        updateExerciseIndex(db, 24000, 95);
        updateExerciseIndex(db, 26000, 102);
    }

    /**
     * Version 5 step. It adds the measurement and exercise columns to entries_table. It also adds
     * device_id to food_table, which only exists from the version 4 step onward. On a database
     * whose tables already have these columns, execSchemaStep skips each duplicate.
     */
    public static void addDeviceAndMeasurementColumns(SQLiteDatabase db) {
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN device_id INTEGER;");

        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN weight_entry REAL;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN hba1c REAL;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN pressure_sys INTEGER;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN pressure_dia INTEGER;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN pulse INTEGER;");

        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN exercise_index INTEGER;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN exercise_comment TEXT;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN exercise_duration INTEGER;");

        execSchemaStep(db, "ALTER TABLE food_table ADD COLUMN device_id INTEGER;");
    }

    /**
     * Version 8 step. It replaces entries_table with the current layout while keeping the listed
     * columns of every row.
     */
    public final void rebuildEntriesTable(SQLiteDatabase db) {
        // The same list names the target and the source columns, so the values line up by
        // position. Every name must already exist in the old table, or the INSERT fails with no
        // such column. The version 3, 5, 6 and 7 steps add the later names before this step runs.
        final String fieldsStr = TextUtils.join(",", new Object[]{
                "_id", "device_id", "entry_datetime", "timestamp", "deleted", "glucose", "carbs", "bolus",
                "basal", "bolus_insulin", "basal_insulin", "weight", "carb_ratio", "insulin_sensitivity", "category",
                "notes", "medications", "is_sensor", "weight_entry", "hba1c", "pressure_sys", "pressure_dia", "pulse",
                "exercise_index", "exercise_comment", "exercise_duration", "bolus_site_index", "basal_site_index",
                "calories", "proteins", "fats", "cholesterol", "ketones"
        });

        // Clears any entries_table_old still in the file, so the rename below has a free name. Any
        // exception, for example when no such table exists, is ignored.
        try {
            db.execSQL("DROP TABLE entries_table_old;");
        } catch (Exception e) {
        }
        // Indexes on the old table follow the rename and disappear when entries_table_old is
        // dropped at the end.
        db.execSQL("ALTER TABLE entries_table RENAME TO entries_table_old;");

        // This column list is identical to the one in onCreate. Change both together so a rebuilt
        // table and a new one match. It already holds columns that later steps add, such as
        // finger_site_index, food_list and flags. Those later ADD COLUMN steps hit duplicates,
        // which execSchemaStep skips.
        db.execSQL(
                "CREATE TABLE entries_table( _id INTEGER PRIMARY KEY, user_id INTEGER DEFAULT 0, device_id INTEGER,"
                        + " input_id INTEGER, entry_datetime INTEGER, timestamp INTEGER, deleted INTEGER,"
                        + " glucose REAL,"
                        + " carbs REAL, bolus REAL, extended_bolus REAL,"
                        + "extended_bolus_duration INTEGER,"
                        + "basal REAL,"
                        + " bolus_insulin INTEGER, basal_insulin INTEGER,"
                        + " weight REAL, carb_ratio REAL, insulin_sensitivity REAL,"
                        + " category INTEGER, notes TEXT, medications TEXT, is_sensor INTEGER,"
                        + " weight_entry REAL, hba1c REAL, pressure_sys INTEGER, pressure_dia INTEGER,"
                        + " pulse INTEGER, exercise_index INTEGER, exercise_comment TEXT, exercise_duration INTEGER,"
                        + " bolus_site_index INTEGER, basal_site_index INTEGER"
                        + ", calories INTEGER, proteins REAL, fats REAL, cholesterol REAL, cholesterol_ldl REAL, cholesterol_hdl REAL, ketones REAL"
                        + ", finger_site_index INTEGER"
                        + ", food_list TEXT, google_fit_source TEXT, timezone TEXT, photo INTEGER"
                        + ", lab_triglycerides REAL"
                        + ", lab_laboratory_us_units INTEGER"
                        + ", lab_microalbumin_test_type INTEGER"
                        + ", lab_microalbumin REAL"
                        + ", lab_creatinine_clearance REAL"
                        + ", lab_egfr REAL"
                        + ", lab_cystatin_c REAL"
                        + ", lab_albumin REAL"
                        + ", lab_creatinine REAL"
                        + ", lab_calcium REAL"
                        + ", lab_total_protein REAL"
                        + ", lab_sodium REAL"
                        + ", lab_potassium REAL"
                        + ", lab_bicarbonate REAL"
                        + ", lab_chloride REAL"
                        + ", lab_alp REAL"
                        + ", lab_alt REAL"
                        + ", lab_ast REAL"
                        + ", lab_bilirubin REAL"
                        + ", lab_bun REAL"
                        + ", is_basal_rate INTEGER DEFAULT 0"
                        + ", correction REAL DEFAULT 0"
                        + ", sync_flags INTEGER"
                        + ",flags INTEGER DEFAULT 0)");
        // The new table starts without indexes, so they are created here before the rows are
        // copied in.
        entryTables.createIndexes(db);

        // Migrate to new table and drop old table
        db.execSQL(String.format("INSERT INTO entries_table(%s) SELECT %s FROM entries_table_old;", fieldsStr, fieldsStr));
        // The drop runs only after the copy succeeds. If the INSERT throws, the exception leaves
        // the method and entries_table_old is still there.
        db.execSQL("DROP TABLE entries_table_old;");
    }

    /**
     * Version 16 step. It creates the profile, medication and category tables and the newer food
     * tables. It tops up entries_table, food_table and food_favorites_table with user and lab
     * columns. Then it rewrites old per-entry medication and food text.
     */
    public final void createProfileAndMedicationTables(SQLiteDatabase db) {
        // User profiles
        execSchemaStep(db, "CREATE TABLE user_profile_table( _id INTEGER PRIMARY KEY,"
                        + " user_id INTEGER DEFAULT 0,"
                        + " parent_user_id INTEGER DEFAULT 0,"
                        + " username TEXT,"
                        + " firstname TEXT,"
                        + " lastname TEXT,"
                        + " email TEXT,"
                        + " birthdate INTEGER,"
                        + " gender INTEGER,"
                        + " country TEXT,"
                        + " diabetes_type INTEGER,"
                        + " diga INTEGER,"
                        + " two_factor_authentication TEXT,"
                        + " profile_update_timestamp INTEGER,"
                        + " settings_update_timestamp INTEGER,"
                        + " entries_sync_timestamp INTEGER,"
                        + " photos_sync_timestamp INTEGER,"
                        + " configuration_sync_timestamp INTEGER,"
                        + " food_sync_timestamp INTEGER,"
                        + " units TEXT,"
                        + " glucose_unit TEXT,"
                        + " carbs_unit TEXT,"
                        + " hba1c_unit TEXT,"
                        + " cholesterol_unit TEXT,"
                        + " ketones_unit TEXT,"
                        + " date_format TEXT,"
                        + " is_ampm_time_format INTEGER,"
                        + " insulin_pump_brand TEXT,"
                        + " glucometer_brand TEXT,"
                        + " insulin_dose_precision REAL,"
                        + " therapy TEXT,"
                        + " current_weight REAL,"
                        + " height REAL,"
                        + " activity_factor REAL,"
                        + " bolus_insulin_index INTEGER,"
                        + " basal_insulin_index INTEGER,"
                        + " active_insulin_duration INTEGER,"
                        + " glucose_target REAL,"
                        + " glucose_too_hi REAL,"
                        + " glucose_hi REAL,"
                        + " glucose_low REAL,"
                        + " glucose_too_low REAL,"
                        + " glucose_too_hi_after_meal REAL,"
                        + " glucose_hi_after_meal REAL,"
                        + " glucose_low_after_meal REAL,"
                        + " glucose_too_low_after_meal REAL,"
                        + " insulin_sensitivity_default REAL,"
                        + " carbohydrates_ratio_default REAL,"
                        + " insulin_sensitivity_per_hour TEXT,"
                        + " carbohydrates_ratio_per_hour TEXT,"
                        + " basal_rate_pattern_1 TEXT,"
                        + " basal_rate_pattern_2 TEXT,"
                        + " basal_rate_pattern_3 TEXT,"
                        + " breakfast_meal_time TEXT,"
                        + " lunch_meal_time TEXT,"
                        + " dinner_meal_time TEXT,"
                        + " active_basal_profile INTEGER,"
                        + " temp_basal_value REAL,"
                        + " temp_basal_duration INTEGER,"
                        + " temp_basal_start_time INTEGER,"
                        + " calculate_active_insulin INTEGER,"
                        + " flags INTEGER )");

        // Medications
        execSchemaStep(db, "CREATE TABLE medications_table( _id INTEGER PRIMARY KEY,"
                        + " user_id INTEGER DEFAULT 0,"
                        + " input_id INTEGER,"
                        + " name TEXT,"
                        + " dose TEXT,"
                        + " dose_unit TEXT,"
                        + " default_quantity REAL,"
                        + " quantity_unit TEXT,"
                        + " deleted INTEGER,"
                        + " last_modified INTEGER )");
        // Each table and index is its own execSchemaStep. On a database that migrateEntriesTable
        // already built through onCreate, each part that exists is skipped and the rest still
        // runs.
        execSchemaStep(db, "CREATE INDEX medications_table_user_id_idx ON medications_table (user_id);");

        // Medication categories
        execSchemaStep(db, "CREATE TABLE categories_table( _id INTEGER PRIMARY KEY,"
                        + " user_id INTEGER DEFAULT 0,"
                        + " input_id INTEGER,"
                        + " name TEXT,"
                        + " deleted INTEGER,"
                        + " last_modified INTEGER )");
        execSchemaStep(db, "CREATE INDEX categories_table_user_id_idx ON categories_table (user_id);");

        // The new food tables come before the ALTERs below. execSchemaStep skips those that
        // onCreate already made on a database that took the version 2 step.
        createFoodTables(db);

        // If entries_table already came from onCreate or rebuildEntriesTable, user_id and the lab
        // columns are already there. Each ADD then fails as a duplicate, and execSchemaStep moves
        // on.
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN user_id INTEGER DEFAULT 0;");

        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_laboratory_us_units INTEGER DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_microalbumin_test_type INTEGER DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_triglycerides REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_microalbumin REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_creatinine_clearance REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_egfr REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_cystatin_c REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_albumin REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_creatinine REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_calcium REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_total_protein REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_sodium REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_potassium REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_bicarbonate REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_chloride REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_alp REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_alt REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_ast REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_bilirubin REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN lab_bun REAL DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN is_basal_rate INTEGER DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN correction REAL DEFAULT 0;");

        // food_table and food_favorites_table must exist at this point. The version 4 and 12 steps
        // create them, or onCreate does when the version 2 step ran.
        execSchemaStep(db, "ALTER TABLE food_table ADD COLUMN user_id INTEGER DEFAULT 0;");
        execSchemaStep(db, "ALTER TABLE food_favorites_table ADD COLUMN user_id INTEGER DEFAULT 0;");

        execSchemaStep(db, "CREATE INDEX entries_table_user_id_idx ON entries_table (user_id);");
        execSchemaStep(db, "CREATE INDEX food_table_user_id_idx ON food_table (user_id);");
        execSchemaStep(db, "CREATE INDEX food_favorites_table_user_id_idx ON food_favorites_table (user_id);");

        System.currentTimeMillis();
        Cursor cursor = null;
        try {
            // This transaction nests inside the one SQLiteOpenHelper holds around onUpgrade. The
            // rows it changes are kept only when that outer transaction commits.
            db.beginTransaction();

            // Update is_basal_rate field
            db.execSQL("UPDATE entries_table SET is_basal_rate=1 WHERE basal_insulin=bolus_insulin");

            // Rows whose value is an empty string also match this query. The isEmpty checks below
            // make sure those rows are not rewritten.
            cursor = db.rawQuery("SELECT _id,medications,food_list FROM entries_table WHERE medications IS NOT NULL OR food_list IS NOT NULL", null);
            // On an empty result, moveToFirst leaves the cursor past the last row, so isAfterLast
            // is true and the loop body never runs.
            cursor.moveToFirst();

            // Update medications and food lists
            final ArrayList<Medication> medications = new ArrayList<>();
            // Both lists are reused for every row and cleared before each fill. Each row's result
            // is serialized before the next row clears the list.
            final ArrayList<LogEntryFood> foods = new ArrayList<>();
            // Reads the id and the two text columns by position, in the order the SELECT names
            // them: _id, medications, food_list.
            while (!cursor.isAfterLast()) {
                final long id = cursor.getLong(0);
                String medsStr = cursor.getString(1);
                String foodsStr = cursor.getString(2);

                // A column is rewritten only when it holds non-empty text. A row with text in just
                // one column has only that column updated.
                final boolean updateMeds = medsStr != null && !medsStr.isEmpty();
                final boolean updateFoods = foodsStr != null && !foodsStr.isEmpty();

                if (updateMeds) {
                    medications.clear();
                    // The pipe is escaped because split takes a regex. String.split drops trailing
                    // empty pieces, so "A|B|" yields two parts. Any part whose parsed name is null
                    // or blank is left out of the new list.
                    for (String s : medsStr.split("\\|")) {
                        Medication med = new Medication(s);
                        if (med.name != null && !med.name.trim().isEmpty()) {
                            // When the repository knows a medication by its full name, its
                            // input_id replaces the parsed one. Otherwise the parsed medication
                            // keeps its own value.
                            Medication m = MedicationRepository.getInstance().getEntry(med.getFullname());
                            if (m != null) {
                                med.input_id = m.input_id;
                            }

                            // Copy default quantity to quantity
                            med.quantity = med.default_quantity;

                            medications.add(med);
                        }
                    }

                    // The rebuilt list replaces medsStr, and the update below writes it back to
                    // the row.
                    medsStr = Medication.serializeMedicationList(medications);
                }

                if (updateFoods) {
                    foods.clear();
                    // Convert the foods list from string to json format
                    final ArrayList<Map<String, Object>> logEntryFoods = FoodParser.parseFoodString(context, foodsStr);
                    for (Map<String, Object> f : logEntryFoods) {
                        final LogEntryFood logEntryFood = new LogEntryFood();
                        // Each value is cast from the parsed map. A value of another type throws
                        // ClassCastException, which leaves the loop and reaches onUpgrade's catch.
                        logEntryFood.name = (String) f.get("Food Name");
                        logEntryFood.total_fat = (Float) f.get("Fats");
                        logEntryFood.total_carbs = (Float) f.get("Carbs");
                        logEntryFood.protein = (Float) f.get("Proteins");
                        logEntryFood.calories = (Float) f.get("Calories");
                        // quantity and serving_size are fixed at 1.0, and the old "Quantity" text
                        // becomes the serving label.
                        logEntryFood.quantity = 1.0f;
                        logEntryFood.serving = (String) f.get("Quantity");
                        logEntryFood.serving_size = 1.0f;

                        foods.add(logEntryFood);
                    }

                    // Gson writes the list as a JSON array. If the parser returns no foods, the
                    // column becomes "[]" rather than keeping its old text.
                    foodsStr = new Gson().toJson(foods);
                }

                // Only the columns that were processed are put into the ContentValues, so a column
                // that was not rewritten keeps its stored value.
                if (updateMeds || updateFoods) {
                    final ContentValues values = new ContentValues();
                    if (updateMeds) {
                        values.put("medications", medsStr);
                    }
                    if (updateFoods) {
                        values.put("food_list", foodsStr);
                    }
                    // The row is matched by the _id read from the cursor, concatenated as a long.
                    db.update("entries_table", values, "_id=" + id, null);
                }

                cursor.moveToNext();
            }
        } finally {
            // The cursor is closed before the transaction ends.
            EntryStore.closeCursor(cursor);
            // Because this runs in finally, the inner transaction is marked successful even when
            // the loop throws. Whether anything is kept then depends on the outer transaction
            // around onUpgrade.
            db.setTransactionSuccessful();
            db.endTransaction();
            System.currentTimeMillis();
        }
    }

    /**
     * Version 2 step. It turns the version 1 entries_table into the current one, keeping only the
     * listed columns.
     */
    public final void migrateEntriesTable(SQLiteDatabase db) {
        // Remove old fields
        final String fieldsStr = TextUtils.join(",", new Object[]{
                // Basic
                "_id", "entry_datetime", "timestamp", "deleted",
                // Log Entry quick info
                "glucose", "carbs", "bolus", "basal", "bolus_insulin", "basal_insulin",
                "weight", "carb_ratio", "insulin_sensitivity", "category", "notes", "is_sensor"
        });

        // Removes any entries_table_old already present, so the rename has a free name. Any
        // failure here, such as the table not existing, is ignored.
        try {
            db.execSQL("DROP TABLE entries_table_old;");
        } catch (Exception e) {
        }
        db.execSQL("ALTER TABLE entries_table RENAME TO entries_table_old;");

        // onCreate builds the full current schema, not only entries_table. After this call, later
        // steps that create or add the same things find duplicates, and execSchemaStep skips them.
        onCreate(db);

        // Migrate
        String sql = "INSERT INTO entries_table(" + fieldsStr + ") " +
                "SELECT " + fieldsStr + " FROM entries_table_old;";
        // Only the listed columns are copied. In the new table, user_id, is_basal_rate, correction
        // and flags take their 0 defaults, and every other column is NULL.
        db.execSQL(sql);

        // The old table, with its original indexes, is dropped only after the copy succeeded.
        db.execSQL("DROP TABLE entries_table_old;");
    }

    /**
     * rebuildEntriesTable and onCreate use it to add the entries_table indexes after creating the
     * table.
     */
    public final EntryStore entryTables;
    /**
     * Passed to SQLiteOpenHelper and to FoodParser when the version 16 step converts food lists.
     */
    public final Context context;

    public DatabaseHelper(EntryStore entryTables, Context context) {
        // No cursor factory is given, so the default one is used. The database is opened at
        // DB_VERSION, which decides whether onCreate or onUpgrade runs on first access.
        super(context, "GarroTix.db", null, DB_VERSION);
        this.entryTables = entryTables;
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Every statement here uses plain execSQL, so a table that already exists makes onCreate
        // throw. Besides a new install, migrateEntriesTable calls it after renaming entries_table
        // away. A column added to this list also needs an ALTER in a new onUpgrade case, or
        // existing installs never get it.
        db.execSQL(
                "CREATE TABLE entries_table( _id INTEGER PRIMARY KEY, user_id INTEGER DEFAULT 0, device_id INTEGER,"
                        + " input_id INTEGER, entry_datetime INTEGER, timestamp INTEGER, deleted INTEGER,"
                        + " glucose REAL,"
                        + " carbs REAL, bolus REAL, extended_bolus REAL,"
                        + "extended_bolus_duration INTEGER,"
                        + "basal REAL,"
                        + " bolus_insulin INTEGER, basal_insulin INTEGER,"
                        + " weight REAL, carb_ratio REAL, insulin_sensitivity REAL,"
                        + " category INTEGER, notes TEXT, medications TEXT, is_sensor INTEGER,"
                        + " weight_entry REAL, hba1c REAL, pressure_sys INTEGER, pressure_dia INTEGER,"
                        + " pulse INTEGER, exercise_index INTEGER, exercise_comment TEXT, exercise_duration INTEGER,"
                        + " bolus_site_index INTEGER, basal_site_index INTEGER"
                        + ", calories INTEGER, proteins REAL, fats REAL, cholesterol REAL, cholesterol_ldl REAL, cholesterol_hdl REAL, ketones REAL"
                        + ", finger_site_index INTEGER"
                        + ", food_list TEXT, google_fit_source TEXT, timezone TEXT, photo INTEGER"
                        + ", lab_triglycerides REAL"
                        + ", lab_laboratory_us_units INTEGER"
                        + ", lab_microalbumin_test_type INTEGER"
                        + ", lab_microalbumin REAL"
                        + ", lab_creatinine_clearance REAL"
                        + ", lab_egfr REAL"
                        + ", lab_cystatin_c REAL"
                        + ", lab_albumin REAL"
                        + ", lab_creatinine REAL"
                        + ", lab_calcium REAL"
                        + ", lab_total_protein REAL"
                        + ", lab_sodium REAL"
                        + ", lab_potassium REAL"
                        + ", lab_bicarbonate REAL"
                        + ", lab_chloride REAL"
                        + ", lab_alp REAL"
                        + ", lab_alt REAL"
                        + ", lab_ast REAL"
                        + ", lab_bilirubin REAL"
                        + ", lab_bun REAL"
                        + ", is_basal_rate INTEGER DEFAULT 0"
                        + ", correction REAL DEFAULT 0"
                        + ", sync_flags INTEGER"
                        + ",flags INTEGER DEFAULT 0)");
        // The indexes are created right after the table, before any rows exist.
        entryTables.createIndexes(db);

        // This is the same food_table layout that the version 4 upgrade step creates.
        db.execSQL(
                "CREATE TABLE food_table( _id INTEGER PRIMARY KEY, user_id INTEGER DEFAULT 0, device_id INTEGER,"
                        + " input_id INTEGER, timestamp INTEGER, name TEXT,"
                        + " portion TEXT, category INTEGER,"
                        + " carbs REAL, proteins REAL, fats REAL, calories REAL, deleted INTEGER,"
                        + " barcode TEXT, sync_flags INTEGER )");
        db.execSQL("CREATE INDEX food_table_timestamp_idx ON food_table (timestamp);");
        db.execSQL("CREATE INDEX food_table_user_id_idx ON food_table (user_id);");

        // A new install gets serving and serving_units at once; the version 15 step adds them to
        // existing tables.
        db.execSQL(
                "CREATE TABLE food_favorites_table( user_id INTEGER, food_id INTEGER, serving TEXT, serving_units REAL, lang TEXT )");
        db.execSQL("CREATE INDEX food_favorites_table_user_id_idx ON food_favorites_table (user_id);");

        // User profiles
        db.execSQL("CREATE TABLE user_profile_table( _id INTEGER PRIMARY KEY,"
                        + " user_id INTEGER DEFAULT 0,"
                        + " parent_user_id INTEGER DEFAULT 0,"
                        + " username TEXT,"
                        + " firstname TEXT,"
                        + " lastname TEXT,"
                        + " email TEXT,"
                        + " birthdate INTEGER,"
                        + " gender INTEGER,"
                        + " country TEXT,"
                        + " diabetes_type INTEGER,"
                        + " diga INTEGER,"
                        + " two_factor_authentication TEXT,"
                        + " profile_update_timestamp INTEGER,"
                        + " settings_update_timestamp INTEGER,"
                        + " entries_sync_timestamp INTEGER,"
                        + " photos_sync_timestamp INTEGER,"
                        + " configuration_sync_timestamp INTEGER,"
                        + " food_sync_timestamp INTEGER,"
                        + " units TEXT,"
                        + " glucose_unit TEXT,"
                        + " carbs_unit TEXT,"
                        + " hba1c_unit TEXT,"
                        + " cholesterol_unit TEXT,"
                        + " ketones_unit TEXT,"
                        + " date_format TEXT,"
                        + " is_ampm_time_format INTEGER,"
                        + " insulin_pump_brand TEXT,"
                        + " glucometer_brand TEXT,"
                        + " insulin_dose_precision REAL,"
                        + " therapy TEXT,"
                        + " current_weight REAL,"
                        + " height REAL,"
                        + " activity_factor REAL,"
                        + " bolus_insulin_index INTEGER,"
                        + " basal_insulin_index INTEGER,"
                        + " active_insulin_duration INTEGER,"
                        + " glucose_target REAL,"
                        + " glucose_too_hi REAL,"
                        + " glucose_hi REAL,"
                        + " glucose_low REAL,"
                        + " glucose_too_low REAL,"
                        + " glucose_too_hi_after_meal REAL,"
                        + " glucose_hi_after_meal REAL,"
                        + " glucose_low_after_meal REAL,"
                        + " glucose_too_low_after_meal REAL,"
                        + " insulin_sensitivity_default REAL,"
                        + " carbohydrates_ratio_default REAL,"
                        + " insulin_sensitivity_per_hour TEXT,"
                        + " carbohydrates_ratio_per_hour TEXT,"
                        + " basal_rate_pattern_1 TEXT,"
                        + " basal_rate_pattern_2 TEXT,"
                        + " basal_rate_pattern_3 TEXT,"
                        + " breakfast_meal_time TEXT,"
                        + " lunch_meal_time TEXT,"
                        + " dinner_meal_time TEXT,"
                        + " active_basal_profile INTEGER,"
                        + " temp_basal_value REAL,"
                        + " temp_basal_duration INTEGER,"
                        + " temp_basal_start_time INTEGER,"
                        + " calculate_active_insulin INTEGER,"
                        + " flags INTEGER )");

        // Medications
        db.execSQL("CREATE TABLE medications_table( _id INTEGER PRIMARY KEY,"
                        + " user_id INTEGER DEFAULT 0,"
                        + " input_id INTEGER,"
                        + " name TEXT,"
                        + " dose TEXT,"
                        + " dose_unit TEXT,"
                        + " default_quantity REAL,"
                        + " quantity_unit TEXT,"
                        + " deleted INTEGER,"
                        + " last_modified INTEGER )");
        db.execSQL("CREATE INDEX medications_table_user_id_idx ON medications_table (user_id);");

        // Medication categories
        db.execSQL("CREATE TABLE categories_table( _id INTEGER PRIMARY KEY,"
                        + " user_id INTEGER DEFAULT 0,"
                        + " input_id INTEGER,"
                        + " name TEXT,"
                        + " deleted INTEGER,"
                        + " last_modified INTEGER )");
        db.execSQL("CREATE INDEX categories_table_user_id_idx ON categories_table (user_id);");

        // Runs last, after the older tables. Its own statements go through execSchemaStep.
        createFoodTables(db);
    }

    /**
     * Runs one CREATE or ADD COLUMN statement of the schema steps. A table, index or column that is
     * there already is kept: migrateEntriesTable builds the whole current schema through onCreate,
     * rebuildEntriesTable the current entries_table, and later steps add some of the same again.
     * Any other failure is thrown.
     */
    static void execSchemaStep(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException e) {
            // String.valueOf turns a null message into "null". That matches neither text, so the
            // exception is rethrown.
            String message = String.valueOf(e.getMessage());
            // The match is on SQLite's error text. Only a duplicate column or an existing table or
            // index is swallowed; a syntax error or a missing table is not.
            if (!message.contains("duplicate column name") && !message.contains("already exists")) {
                throw e;
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Each step falls through so that all later migrations run as well
            switch (oldVersion + 1) {
                // Worked trace: with stored version 15, the switch enters at case 16. It runs
                // createProfileAndMedicationTables, then cases 17 and 18, and stops at the break.
                // newVersion is not consulted.
                case 2:
                    // Starting from version 1, this call makes every table through onCreate, so
                    // all later steps run against the current schema.
                    migrateEntriesTable(db);
                case 3:
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN medications TEXT;");
                case 4:
                    execSchemaStep(db,
                            "CREATE TABLE food_table( _id INTEGER PRIMARY KEY, user_id INTEGER DEFAULT 0, device_id INTEGER,"
                                    + " input_id INTEGER, timestamp INTEGER, name TEXT,"
                                    + " portion TEXT, category INTEGER,"
                                    + " carbs REAL, proteins REAL, fats REAL, calories REAL, deleted INTEGER,"
                                    + " barcode TEXT, sync_flags INTEGER )");
                    execSchemaStep(db, "CREATE INDEX food_table_timestamp_idx ON food_table (timestamp);");
                    execSchemaStep(db, "CREATE INDEX food_table_user_id_idx ON food_table (user_id);");

                    // These entries_table indexes first appear in this step.
                    execSchemaStep(db, "CREATE INDEX entries_table_entry_datetime_idx ON entries_table (entry_datetime);");
                    execSchemaStep(db, "CREATE INDEX entries_table_timestamp_idx ON entries_table (timestamp);");
                case 5:
                    addDeviceAndMeasurementColumns(db);
                case 6:
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN bolus_site_index INTEGER;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN basal_site_index INTEGER;");
                case 7:
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN calories INTEGER;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN proteins REAL;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN fats REAL;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN cholesterol REAL;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN ketones REAL;");
                case 8:
                    // By this point entries_table has every column that rebuildEntriesTable
                    // copies, whether from earlier steps or from onCreate.
                    rebuildEntriesTable(db);
                case 9:
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN finger_site_index INTEGER;");
                case 10:
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN food_list TEXT;");
                case 11:
                    migrateExerciseIndexes(db);
                case 12:
                    execSchemaStep(db, "CREATE TABLE food_favorites_table( user_id INTEGER, food_id INTEGER, serving TEXT, serving_units REAL, lang TEXT )");
                    execSchemaStep(db, "CREATE INDEX food_favorites_table_user_id_idx ON food_favorites_table (user_id);");
                case 13:
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN extended_bolus REAL;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN extended_bolus_duration INTEGER;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN timezone TEXT;");
                case 14:
                    // Drops the index and creates it again. A failed drop, for example when the
                    // index is missing, is ignored.
                    try {
                        db.execSQL("DROP INDEX food_table_timestamp_idx;");
                    } catch (Exception e) {
                    }
                    execSchemaStep(db, "CREATE INDEX food_table_timestamp_idx ON food_table (timestamp);");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN sync_flags INTEGER;");
                    execSchemaStep(db, "ALTER TABLE food_table ADD COLUMN sync_flags INTEGER;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN input_id INTEGER;");
                    execSchemaStep(db, "CREATE INDEX entries_table_input_id_idx ON entries_table (input_id);");
                    // Plain execSQL copies entry_datetime into input_id for every row. For
                    // example, a row with entry_datetime 1000 gets input_id 1000, overwriting any
                    // value that was there.
                    db.execSQL("update entries_table SET input_id=entry_datetime");
                case 15:
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN photo INTEGER;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN cholesterol_ldl REAL;");
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN cholesterol_hdl REAL;");
                    execSchemaStep(db, "ALTER TABLE food_table ADD COLUMN barcode TEXT;");
                    execSchemaStep(db, "ALTER TABLE food_favorites_table ADD COLUMN serving TEXT;");
                    execSchemaStep(db, "ALTER TABLE food_favorites_table ADD COLUMN serving_units REAL;");
                case 16:
                    // Besides creating tables, this step runs the data rewrite inside its own
                    // nested transaction.
                    createProfileAndMedicationTables(db);
                case 17:
                    execSchemaStep(db, "ALTER TABLE entries_table ADD COLUMN flags INTEGER DEFAULT 0;");
                    execSchemaStep(db, "ALTER TABLE user_profile_table ADD COLUMN flags INTEGER DEFAULT 0;");
                case 18:
                    execSchemaStep(db, "ALTER TABLE user_profile_table ADD COLUMN diga INTEGER DEFAULT 0;");
                    execSchemaStep(db, "ALTER TABLE user_profile_table ADD COLUMN two_factor_authentication TEXT;");
                    // Without this break nothing else would follow; a new version's case must go
                    // above it so the fall-through still reaches it.
                    break;
            }
        } catch (Throwable t) {
            // Logged and thrown on: SQLiteOpenHelper then rolls the whole upgrade back and keeps
            // the old version, so no half-migrated schema is recorded as the new one.
            UiHelper.logStackTrace(t);
            // t is effectively final, so the precise rethrow only carries the unchecked exceptions
            // the try block can raise. That is why the method needs no throws clause.
            throw t;
        }
    }
}
