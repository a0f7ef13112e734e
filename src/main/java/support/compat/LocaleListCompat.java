/*
 * A locale list that chooses its implementation by API level. It wraps the platform LocaleList on
 * API 24 and later, and uses FallbackLocaleList before that. Equality, hashing and text all come
 * from that implementation.
 */
package support.compat;

import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {

    /**
     * forLocales with no arguments builds the shared empty list.
     */
    public static final LocaleListCompat EMPTY = forLocales();

    public final LocaleListInterface impl;

    public LocaleListCompat(LocaleListInterface impl) {
        this.impl = impl;
    }

    public static LocaleListCompat forLocales(Locale... locales) {
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = LocaleListApi24.forLocales(locales);
            return new LocaleListCompat(new PlatformLocaleList(localeList));
        }

        return new LocaleListCompat(new FallbackLocaleList(locales));
    }

    public static LocaleListCompat forLanguageTags(String str) {
        if (str != null && !str.isEmpty()) {
            // The limit of -1 keeps trailing empty strings. For example "en,fr," yields three
            // tags, the last one empty, and each is passed to parseTag.
            String[] langTags = str.split(",", -1);
            Locale[] langs = new Locale[langTags.length];
            for (int i = 0; i < langs.length; i++) {
                langs[i] = LocaleTagParser.parseTag(langTags[i]);
            }
            return forLocales(langs);
        } else {
            // Both null and "" return the shared EMPTY instance.
            return EMPTY;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LocaleListCompat) {
            LocaleListCompat other = (LocaleListCompat) o;
            // Two lists are equal only when their implementations are equal.
            return impl.equals(other.impl);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    @Override
    public String toString() {
        return impl.toString();
    }
}
