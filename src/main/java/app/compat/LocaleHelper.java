/*
 * Reads the app's chosen locales and the system locales from a LocaleManager passed as a plain
 * Object.
 */
package app.compat;

import android.app.LocaleManager;
import android.os.LocaleList;

public abstract class LocaleHelper {
    public static LocaleList getAppLocales(Object obj) {
        return ((LocaleManager) obj).getApplicationLocales();
    }

    public static LocaleList getSystemLocales2(Object obj) {
        return ((LocaleManager) obj).getSystemLocales();
    }
}
