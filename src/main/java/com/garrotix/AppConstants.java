package com.garrotix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State shared by the watch app's screens and watch faces: whether the phone is connected, the
 * screen shape, and the settings the phone sends in its "/message_info" reply (13 fields joined
 * with "|": glucose unit, gram label, carb unit, short carb unit, target, hypo treatment, two
 * favourites, categories joined with "@", dose precision, language, date formats, therapy type).
 * The last reply is kept in the preferences file "WEAR_INFO".
 */
public final class AppConstants {

    private static final String PREFS = "WEAR_INFO";
    private static final String KEY_INFO = "INFO";
    private static final int INFO_FIELDS = 13;

    public static Context context;
    public static boolean peerConnected = false;
    public static boolean isRound = false;

    /** Label of the active insulin shown by the watch faces. */
    public static String activeInsulinLabel = "Active insulin";

    public static String info;
    public static String glucoseUnit = "mmol/L";
    public static String sugarUnit;
    public static String carbohydratesUnit;
    public static String carbohydratesUnitShort;
    public static String targetGlucose;
    public static String hypoTreatment;
    public static String fav1;
    public static String fav2;
    public static String[] categoryNames = new String[0];
    public static String precision;
    public static String appLanguage;
    public static String dateFormats;
    public static String therapyType;

    private AppConstants() {
    }

    /** Keeps the application context, reads the localized labels and the last stored reply. */
    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
        activeInsulinLabel = ctx.getString(R.string.active_insulin);
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_INFO, null);
        if (stored != null) {
            isInfoMessage(stored);
        }
    }

    /** Marks the screen as round. */
    public static void initRound() {
        isRound = true;
    }

    /**
     * Whether data is a complete info reply; when it is, its fields become the current settings.
     */
    public static boolean isInfoMessage(String data) {
        String[] fields = data.split("\\|", -1);
        if (fields.length != INFO_FIELDS) {
            return false;
        }
        info = data;
        glucoseUnit = fields[0];
        sugarUnit = fields[1];
        carbohydratesUnit = fields[2];
        carbohydratesUnitShort = fields[3];
        targetGlucose = fields[4];
        hypoTreatment = fields[5];
        fav1 = fields[6];
        fav2 = fields[7];
        categoryNames = fields[8].isEmpty() ? new String[0] : fields[8].split("@");
        precision = fields[9];
        appLanguage = fields[10];
        dateFormats = fields[11];
        therapyType = fields[12];
        return true;
    }

    /** Stores the current info reply so it is there after a restart. */
    public static void storeInfo(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_INFO, info).apply();
    }

    /** The dismiss overlay was used: it no longer shows. */
    public static void onOverlayDismissed() {
        OverlayState.overlayVisible = false;
    }
}
