/*
 * Carries the state of one log entry edit form between screens as Intent extras, and reads it back
 * from a Bundle. writeToIntent stores each field under a fixed string key and readFromBundle reads
 * the same keys, so a key renamed in one method must be renamed in the other. Lookups are by key,
 * so the order of the calls does not matter. The photo bitmap is not put in the extras: it is
 * written out with UiHelper.savePng and only photoTimestamp travels, and readFromBundle decodes
 * LastEntryPhoto.png from PreferenceHelper.tempDir when asked to.
 */
package app.listeners;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import app.insulin.PreferenceHelper;
import app.ui2.UiHelper;

import java.io.File;
import java.io.Serializable;

public final class LogEntryExtras {
    /**
     * -1 is also the value readFromBundle uses when the key is missing.
     */
    public long entryId = -1L;
    public long entryTime = -1L;
    /**
     * Text fields start as empty strings, but readFromBundle sets them to null when their key is
     * absent.
     */
    public CharSequence glucose = "";
    public CharSequence carbs = "";
    public CharSequence proteins = "";
    public CharSequence fats = "";
    public CharSequence calories = "";
    public CharSequence bolus = "";
    public CharSequence extendedBolus = "";
    public CharSequence notes = "";
    /**
     * Selection indexes start at -1, the same default readFromBundle uses for them.
     */
    public int extendedBolusSel = -1;
    public int categorySel = -1;
    /**
     * Put in the extras only when non-null; reading a bundle without it sets it back to null.
     */
    public Serializable calcSelectedFood = null;
    /**
     * Never placed in the extras; it stays in memory or is rebuilt from a file when a bundle is
     * read with isRecreate set.
     */
    public Bitmap lastPhoto;
    /**
     * Zero means no photo: readFromBundle decodes the file only when this is non-zero.
     */
    public long photoTimestamp = 0L;
    public String medications = null;
    public CharSequence basal = "";
    public CharSequence weight = "";
    public CharSequence ketones = "";
    public CharSequence bloodPressureSystolic = "";
    public CharSequence bloodPressureDiastolic = "";
    public CharSequence bloodPressurePulse = "";
    public int selectedExercisePos = -1;
    public CharSequence exerciseComment = "";
    public CharSequence exerciseDuration = "";
    public CharSequence hba1c = "";
    public CharSequence cholesterol = "";
    public CharSequence cholesterolLdl = "";
    public CharSequence cholesterolHdl = "";
    /**
     * From here on the lab text fields have no initializer and start null.
     */
    public CharSequence triglycerides;
    public int selectedAutoRemindersPos = -1;
    public int selectedItemPos = -1;
    public int selectedBolusInsulin = -1;
    public int selectedBasalInsulin = -1;
    public boolean labUsUnits;
    /**
     * Defaults to 0 in readFromBundle, unlike the other selections, which default to -1.
     */
    public int microalbuminTestType;
    public CharSequence microalbumin;
    public CharSequence creatinineClearance;
    public CharSequence egfr;
    public CharSequence cystatinC;
    public CharSequence albumin;
    public CharSequence creatinine;
    public CharSequence calcium;
    public CharSequence totalProtein;
    public CharSequence sodium;
    public CharSequence potassium;
    public CharSequence bicarbonate;
    public CharSequence chloride;
    public CharSequence alp;
    public CharSequence alt;
    public CharSequence ast;
    public CharSequence bilirubin;
    public CharSequence bun;
    public int bolusInjectionSite = -1;
    public int basalInjectionSite = -1;
    public int fingerTestSite = -1;
    /**
     * Written as a long and read back with getLong, so a missing key gives 0.
     */
    public long flags = 0L;
    public boolean isSensor = false;
    public boolean isEstimated = false;

    /**
     * Write all fields to an Intent; the photo is saved to a file instead.
     */
    public void writeToIntent(Intent dst) {
        // Null text fields are still written, so the key exists with a null value.
        dst.putExtra("EXTRA_LOG_ENTRY_ID", entryId);
        dst.putExtra("EXTRA_LOG_ENTRY_TIME", entryTime);
        dst.putExtra("Glucose", glucose);
        dst.putExtra("Carbs", carbs);
        dst.putExtra("Prots", proteins);
        dst.putExtra("Fats", fats);
        dst.putExtra("Cals", calories);
        dst.putExtra("bolus", bolus);
        dst.putExtra("extendedBolus", extendedBolus);
        dst.putExtra("notes", notes);
        dst.putExtra("extendedBolusSel", extendedBolusSel);
        dst.putExtra("EXTRA_CATEGORY_SEL", categorySel);
        // Written only when set; readFromBundle then gets null for the missing key.
        if (calcSelectedFood != null)
            dst.putExtra("CalcSelectedFood", calcSelectedFood);
        // The bitmap goes to a file named LastEntryPhoto instead of the extras; photoTimestamp is
        // written whether or not a photo exists.
        if (lastPhoto != null)
            UiHelper.savePng(lastPhoto, "LastEntryPhoto");
        dst.putExtra("photo_timestamp", photoTimestamp);
        dst.putExtra("SelectedItemPos", selectedItemPos);
        // medications is a String, unlike the other text fields, and is read back with getString.
        dst.putExtra("EXTRA_MEDICATIONS", medications);
        dst.putExtra("EXTRA_BASAL", basal);
        dst.putExtra("EXTRA_WEIGHT", weight);
        dst.putExtra("EXTRA_KETONES", ketones);
        dst.putExtra("EXTRA_BLOOD_PRESSURE_SYSTOLIC", bloodPressureSystolic);
        dst.putExtra("EXTRA_BLOOD_PRESSURE_DIASTOLIC", bloodPressureDiastolic);
        dst.putExtra("EXTRA_BLOOD_PRESSURE_PULSE", bloodPressurePulse);
        dst.putExtra("SelectedExercisePos", selectedExercisePos);
        dst.putExtra("EXTRA_EXERCISE_COMMENT", exerciseComment);
        dst.putExtra("EXTRA_EXERCISE_DURATION", exerciseDuration);
        dst.putExtra("EXTRA_HBA1C", hba1c);
        dst.putExtra("EXTRA_CHOLESTEROL", cholesterol);
        dst.putExtra("EXTRA_CHOLESTEROL_LDL", cholesterolLdl);
        dst.putExtra("EXTRA_CHOLESTEROL_HDL", cholesterolHdl);
        dst.putExtra("EXTRA_TRIGLYCERIDES", triglycerides);
        dst.putExtra("SelectedAutoRemindersPos", selectedAutoRemindersPos);
        dst.putExtra("EXTRA_SELECTED_BOLUS_INSULIN", selectedBolusInsulin);
        dst.putExtra("EXTRA_SELECTED_BASAL_INSULIN", selectedBasalInsulin);
        // Written as a boolean extra; readFromBundle uses getBoolean, which defaults to false.
        dst.putExtra("EXTRA_LABORATORY_US_UNITS", labUsUnits);
        dst.putExtra("EXTRA_MICROALBUMIN_TEST_TYPE", microalbuminTestType);
        dst.putExtra("EXTRA_MICROALBUMIN", microalbumin);
        dst.putExtra("EXTRA_CREATININE_CLEARANCE", creatinineClearance);
        dst.putExtra("EXTRA_eGFR", egfr);
        dst.putExtra("EXTRA_CYSTATIN_C", cystatinC);
        dst.putExtra("EXTRA_ALBUMIN", albumin);
        dst.putExtra("EXTRA_CREATININE", creatinine);
        dst.putExtra("EXTRA_CALCIUM", calcium);
        dst.putExtra("EXTRA_TOTAL_PROTEIN", totalProtein);
        dst.putExtra("EXTRA_SODIUM", sodium);
        dst.putExtra("EXTRA_POTASSIUM", potassium);
        dst.putExtra("EXTRA_BICARBONATE", bicarbonate);
        dst.putExtra("EXTRA_CHLORIDE", chloride);
        dst.putExtra("EXTRA_ALP", alp);
        dst.putExtra("EXTRA_ALT", alt);
        dst.putExtra("EXTRA_AST", ast);
        dst.putExtra("EXTRA_BILIRUBIN", bilirubin);
        dst.putExtra("EXTRA_BUN", bun);
        dst.putExtra("EXTRA_BOLUS_INJECTION_SITE", bolusInjectionSite);
        dst.putExtra("EXTRA_BASAL_INJECTION_SITE", basalInjectionSite);
        dst.putExtra("EXTRA_FINGER_TEST_SITE", fingerTestSite);
        dst.putExtra("EXTRA_FLAGS", flags);
        dst.putExtra("EXTRA_IS_SENSOR", isSensor);
        dst.putExtra("EXTRA_IS_ESTIMATED", isEstimated);
    }

    /**
     * Read all fields from a Bundle; the photo is loaded from its file if requested.
     */
    public void readFromBundle(Bundle src, boolean isRecreate) {
        // A null bundle leaves every field as it was.
        if (src == null)
            return;
        entryId = src.getLong("EXTRA_LOG_ENTRY_ID", -1L);
        // No default is given, so a missing key gives 0, not the -1 the field starts with; for
        // example, an empty bundle yields entryId -1 but entryTime 0.
        entryTime = src.getLong("EXTRA_LOG_ENTRY_TIME");
        // getCharSequence returns null for a missing key, which replaces the empty-string initial
        // value.
        glucose = src.getCharSequence("Glucose");
        carbs = src.getCharSequence("Carbs");
        proteins = src.getCharSequence("Prots");
        fats = src.getCharSequence("Fats");
        calories = src.getCharSequence("Cals");
        bolus = src.getCharSequence("bolus");
        // extendedBolus alone defaults to the text 0 when missing.
        extendedBolus = src
                .getCharSequence("extendedBolus", "0");
        notes = src.getCharSequence("notes");
        // getSerializable returns null if no food was written.
        calcSelectedFood = src.getSerializable("CalcSelectedFood");
        extendedBolusSel = src
                .getInt("extendedBolusSel", -1);
        // categorySel uses EXTRA_CATEGORY_SEL in both methods; a mismatched key would silently
        // give -1.
        categorySel = src.getInt("EXTRA_CATEGORY_SEL",
                -1);
        // Read before the photo check below, which depends on it.
        photoTimestamp = src.getLong("photo_timestamp", 0L);
        // The photo is reloaded only on recreation and only when a timestamp was saved; otherwise
        // lastPhoto keeps its current value.
        if (isRecreate && photoTimestamp != 0L) {
            BitmapDrawable scaledIcon = UiHelper.scaledIcon;
            File dir = new File(PreferenceHelper.tempDir);
            // The directory is created first so the path exists; decodeFile returns null when the
            // file is missing or cannot be decoded.
            dir.mkdirs();
            File f = new File(dir, "LastEntryPhoto.png");
            // Default options decode the image at full size.
            BitmapFactory.Options dst = new BitmapFactory.Options();
            // The result may be null, which leaves lastPhoto null even though a timestamp was
            // saved.
            lastPhoto = BitmapFactory.decodeFile(f.getAbsolutePath(), dst);
        }
        selectedItemPos = src.getInt("SelectedItemPos",
                -1);
        medications = src.getString("EXTRA_MEDICATIONS");
        basal = src.getCharSequence("EXTRA_BASAL");
        weight = src.getCharSequence("EXTRA_WEIGHT");
        ketones = src.getCharSequence("EXTRA_KETONES");
        bloodPressureSystolic = src
                .getCharSequence("EXTRA_BLOOD_PRESSURE_SYSTOLIC");
        bloodPressureDiastolic = src
                .getCharSequence("EXTRA_BLOOD_PRESSURE_DIASTOLIC");
        bloodPressurePulse = src
                .getCharSequence("EXTRA_BLOOD_PRESSURE_PULSE");
        selectedExercisePos = src.getInt("SelectedExercisePos",
                -1);
        exerciseComment = src
                .getCharSequence("EXTRA_EXERCISE_COMMENT");
        exerciseDuration = src
                .getCharSequence("EXTRA_EXERCISE_DURATION");
        hba1c = src.getCharSequence("EXTRA_HBA1C");
        cholesterol = src.getCharSequence("EXTRA_CHOLESTEROL");
        cholesterolLdl = src
                .getCharSequence("EXTRA_CHOLESTEROL_LDL");
        cholesterolHdl = src
                .getCharSequence("EXTRA_CHOLESTEROL_HDL");
        triglycerides = src
                .getCharSequence("EXTRA_TRIGLYCERIDES");
        // Booleans read with getBoolean default to false when absent.
        labUsUnits = src.getBoolean("EXTRA_LABORATORY_US_UNITS");
        microalbuminTestType = src.getInt(
                "EXTRA_MICROALBUMIN_TEST_TYPE", 0);
        microalbumin = src
                .getCharSequence("EXTRA_MICROALBUMIN");
        creatinineClearance = src
                .getCharSequence("EXTRA_CREATININE_CLEARANCE");
        egfr = src.getCharSequence("EXTRA_eGFR");
        cystatinC = src.getCharSequence("EXTRA_CYSTATIN_C");
        albumin = src.getCharSequence("EXTRA_ALBUMIN");
        creatinine = src.getCharSequence("EXTRA_CREATININE");
        calcium = src.getCharSequence("EXTRA_CALCIUM");
        totalProtein = src
                .getCharSequence("EXTRA_TOTAL_PROTEIN");
        sodium = src.getCharSequence("EXTRA_SODIUM");
        potassium = src.getCharSequence("EXTRA_POTASSIUM");
        bicarbonate = src
                .getCharSequence("EXTRA_BICARBONATE");
        chloride = src.getCharSequence("EXTRA_CHLORIDE");
        alp = src.getCharSequence("EXTRA_ALP");
        alt = src.getCharSequence("EXTRA_ALT");
        ast = src.getCharSequence("EXTRA_AST");
        bilirubin = src.getCharSequence("EXTRA_BILIRUBIN");
        bun = src.getCharSequence("EXTRA_BUN");
        // Selections and sites default to -1, matching their field initializers.
        selectedAutoRemindersPos = src
                .getInt("SelectedAutoRemindersPos", -1);
        selectedBolusInsulin = src.getInt(
                "EXTRA_SELECTED_BOLUS_INSULIN", -1);
        selectedBasalInsulin = src.getInt(
                "EXTRA_SELECTED_BASAL_INSULIN", -1);
        bolusInjectionSite = src.getInt(
                "EXTRA_BOLUS_INJECTION_SITE", -1);
        basalInjectionSite = src.getInt(
                "EXTRA_BASAL_INJECTION_SITE", -1);
        fingerTestSite = src
                .getInt("EXTRA_FINGER_TEST_SITE", -1);
        flags = src.getLong("EXTRA_FLAGS");
        isSensor = src.getBoolean("EXTRA_IS_SENSOR");
        isEstimated = src.getBoolean("EXTRA_IS_ESTIMATED");
    }
}
