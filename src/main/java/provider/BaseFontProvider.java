package provider;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.method.TransformationMethod;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.garrotix.receivers.AutoImportWorker;
import com.garrotix.receivers.NightscoutImportBroadcastReceiver;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Base of the emoji helpers of a TextView: by default filters and transformation methods pass
 * through unchanged and emoji support reads as disabled; subclasses override what they handle.
 * Also holds the static helpers that start the background imports and read the food search
 * languages.
 */
public class BaseFontProvider {

    /** Input key of AutoImportWorker naming the import to run. */
    public static final String ACTION_KEY = "auto_import_action";

    /** The Nightscout import action. */
    public static final String ACTION_IMPORT_NIGHTSCOUT = "com.garrotix.ACTION_IMPORT_NIGHTSCOUT";

    public final int kind;

    public BaseFontProvider(int kind) {
        this.kind = kind;
    }

    public void refreshTransformation(boolean allCaps) {
    }

    public void applyEnabled(boolean enabled) {
    }

    public TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        return transformationMethod;
    }

    public InputFilter[] wrapFilters(InputFilter[] filters) {
        return filters;
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Runs the import named by action once in AutoImportWorker, as unique work
     * "AutoImportWorker" + action (the name the worker cancels when the source is switched off).
     * A run still pending or running is kept.
     */
    public static void startAction(Context context, String action) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AutoImportWorker.class)
                .setInputData(new Data.Builder().putString(ACTION_KEY, action).build())
                .build();
        WorkManager.getInstance(context)
                .enqueueUniqueWork("AutoImportWorker" + action, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Schedules the Nightscout import alarm (NightscoutImportBroadcastReceiver, every 5 minutes),
     * replacing an earlier one; the receiver cancels it once Nightscout is disconnected.
     */
    public static void reschedule(Context context) {
        NightscoutImportBroadcastReceiver.scheduleImport(context);
    }

    /**
     * The language codes chosen for food search, stored comma-separated under
     * "food_search_languages"; null when never chosen.
     */
    public static HashSet getSearchLanguages(Context context) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("food_search_languages", null);
        if (stored == null) {
            return null;
        }
        HashSet languages = new HashSet();
        if (!stored.isEmpty()) {
            languages.addAll(Arrays.asList(stored.split(",")));
        }
        return languages;
    }

    /** An immutable list holding just the element. */
    public static List listOf(Object single) {
        return Collections.singletonList(single);
    }
}
