/*
 * Implements LocaleListInterface by forwarding every call to a wrapped platform LocaleList.
 */
package support.compat;

import android.os.LocaleList;

import com.google.android.material.datepicker.f_2;

import java.util.Locale;

public final class PlatformLocaleList implements LocaleListInterface {

    public final LocaleList localeList;

    /**
     * The argument must be a LocaleList, or this throws ClassCastException.
     */
    public PlatformLocaleList(Object o) {
        localeList = (LocaleList) o;
    }

    @Override
    public String getLanguageTags() {
        return localeList.toLanguageTags();
    }

    @Override
    public Locale get(int index) {
        return localeList.get(index);
    }

    @Override
    public Object getLocaleList() {
        return localeList;
    }

    @Override
    public boolean equals(Object o) {
        // The argument is cast without a check, so a value that is not a LocaleListInterface
        // throws, and null throws too.
        Object other = ((LocaleListInterface) o).getLocaleList();
        return f_2.l(other, localeList);
    }

    @Override
    public int hashCode() {
        // The hash comes from the same list that equals compares, which keeps the two consistent.
        return localeList.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return localeList.isEmpty();
    }

    @Override
    public int size() {
        return localeList.size();
    }

    @Override
    public String toString() {
        return localeList.toString();
    }
}
