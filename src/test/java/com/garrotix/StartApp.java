package com.garrotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.database.EntryStore;
import app.database.LogEntry;
import app.insulin.PreferenceHelper;

/**
 * The README's start command: starts the app under Robolectric the way the launcher would, follows
 * the screens it opens, prints the visible screen's texts and writes a screenshot.
 * <p>
 * Run: {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false} with, optionally,
 * {@code -Dstart.activity=<class>}, {@code -Dstart.action=<action>}, {@code -Dstart.extras=k=v,k=v},
 * {@code -Dstart.entries=<n>} (the app set up, with n made-up entries of the last n days),
 * {@code -Dstart.qualifiers=<qualifiers>} (e.g. {@code h2400dp} for a taller screen) and
 * {@code -Dstart.screenshot=<png path>} (default target/screen.png). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        prepareDevice();
        if (System.getProperty("start.qualifiers") != null) {
            RuntimeEnvironment.setQualifiers("+" + System.getProperty("start.qualifiers"));
        }
        int entries = Integer.getInteger("start.entries", -1);
        if (entries >= 0) {
            setUp(entries);
        }
        // The app's server is the stand-in, empty at the start.
        server.AppServer.start().pointAppAt(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        String activity = System.getProperty("start.activity");
        if (activity != null) {
            intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), activity));
        } else {
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        }
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Activity shown = run(intent);
        for (int hops = 0; hops < 5; hops++) {
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println("-> started " + next.getComponent().getClassName());
            shown = run(next);
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("== Screen: " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
        printTexts(root);
        String png = System.getProperty("start.screenshot", "target/screen.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + new File(png).getAbsolutePath());
    }

    /** Marks the disclaimer, set-up and this version as done and saves the given number of entries, one a day. */
    public static void setUp(int entries) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceHelper.initialize(app, true);
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DISCLAIMER_ACCEPTED", true)
                .putBoolean("PREFS_WIZARD_COMPLETED", true).putInt("PREVIOUS_VERSION", version).commit();
        long now = System.currentTimeMillis();
        for (int day = 0; day < entries; day++) {
            LogEntry entry = new LogEntry(now - day * DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS);
            entry.glucose = 6 + day;
            entry.bolus = 4 + day;
            entry.insulinDose = 30;
            EntryStore.getInstance(app).saveEntry(entry);
        }
    }

    private static Activity run(Intent intent) throws ClassNotFoundException, InterruptedException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle(controller.get());
        return controller.get();
    }

    /**
     * Gives the device what Robolectric leaves unset and a phone always has: a default alarm sound
     * (the reminders settings name it). Its ANDROID_ID is set before the app starts, by
     * TestMainApplication.
     */
    public static void prepareDevice() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the main looper until the screen starts another or its background work has had 10 s. */
    public static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
