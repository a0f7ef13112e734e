package app.compat;

import android.app.Activity;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective handles ActivityWatcher and ActionRunnable2 kind 2 use to stop an activity that was
 * destroyed before it started. A handle the platform does not have stays null.
 */
public final class ActivityRecreator {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Field tokenField = activityField("mToken");
    public static final Field mainThreadField = activityField("mMainThread");
    public static final Method stopActivityWithReasonMethod = stopMethod(IBinder.class, boolean.class, String.class);
    public static final Method stopActivityMethod = stopMethod(IBinder.class, boolean.class);

    private ActivityRecreator() {
    }

    private static Field activityField(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method stopMethod(Class<?>... parameterTypes) {
        try {
            Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod("performStopActivity", parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
