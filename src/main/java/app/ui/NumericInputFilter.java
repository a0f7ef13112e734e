/*
 * Limits typed or pasted text to digits, '.', ',' and '/'. The filtered characters are returned as
 * the text to insert.
 */
package app.ui;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public final class NumericInputFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // A SpannableStringBuilder source is edited in place, walking from end to start so that
        // each deletion leaves the indexes still to visit unchanged. For example, "1a2" loses
        // index 1 and becomes "12".
        if (source instanceof SpannableStringBuilder) {
            SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
            for (int index = end - 1; index >= start; --index) {
                char currentChar = source.charAt(index);
                if (!Character.isDigit(currentChar) && currentChar != '.' && currentChar != ',' && currentChar != '/') {
                    sourceAsSpannableBuilder.delete(index, index + 1);
                }
            }
            return source;
        }

        // Other sources get a new string of the allowed characters in the range, so "3x/4" becomes
        // "3/4". A non-null result always replaces the typed text, even when nothing was dropped.
        StringBuilder filteredStringBuilder = new StringBuilder();
        int index = start;
        while (index < end) {
            char currentChar = source.charAt(index);
            if (Character.isDigit(currentChar) || currentChar == '.' || currentChar == ',' || currentChar == '/') {
                filteredStringBuilder.append(currentChar);
            }
            ++index;
        }
        return filteredStringBuilder.toString();
    }
}
