package app.emoji;

import provider.BaseFontProvider;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

/**
 * Keeps the TextView's transformation method and input filters in step with enabled: emoji
 * handling is added when on and removed when off.
 */
public final class EmojiTextViewHelper extends BaseFontProvider {
    public final TextView textView;
    public boolean enabled;
    public final AdConfig emojiFilter;

    public EmojiTextViewHelper(TextView textView) {
        super(0);
        this.textView = textView;
        enabled = true;
        emojiFilter = new AdConfig(textView);
    }

    @Override
    public final void refreshTransformation(boolean allCaps) {
        // Only rewraps when allCaps is true; otherwise the current method is left as it is.
        if(allCaps) {
            TextView textView = this.textView;
            textView.setTransformationMethod(this.wrapTransformationMethod(textView.getTransformationMethod()));
        }
    }

    @Override
    public final void applyEnabled(boolean enabled) {
        this.enabled = enabled;
        TextView textView = this.textView;
        textView.setTransformationMethod(this.wrapTransformationMethod(textView.getTransformationMethod()));
        textView.setFilters(this.wrapFilters(textView.getFilters()));
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if(enabled) {
            // Password transformations are never wrapped, and an existing wrapper is not wrapped
            // twice.
            if(!(transformationMethod instanceof EmojiTransformationMethod) && !(transformationMethod instanceof PasswordTransformationMethod)) {
                transformationMethod = new EmojiTransformationMethod(transformationMethod);
            }
        }
        else {
            if(transformationMethod instanceof EmojiTransformationMethod) {
                // When disabled, a wrapper is replaced by its inner method; anything else is
                // returned unchanged.
                return ((EmojiTransformationMethod)transformationMethod).wrapped;
            }
        }
        return transformationMethod;
    }

    @Override
    public final InputFilter[] wrapFilters(InputFilter[] filters) {
        if(!enabled) {
            // When disabled, every AdConfig filter is removed, not only emojiFilter. Indexes are
            // collected first so the new array can be sized, e.g. [a, AdConfig, b] becomes [a, b].
            SparseArray shouldBeRemoved = new SparseArray(1);
            int i = 0;
            for(int i1 = 0; i1 < filters.length; ++i1) {
                InputFilter filter = filters[i1];
                if(filter instanceof AdConfig) {
                    shouldBeRemoved.put(i1, filter);
                }
            }
            // With no matches, the same array instance is returned.
            if(shouldBeRemoved.size() == 0) {
                return filters;
            }
            InputFilter[] newArray = new InputFilter[filters.length - shouldBeRemoved.size()];
            for(int i2 = 0; i2 < filters.length; ++i2) {
                if(shouldBeRemoved.indexOfKey(i2) < 0) {
                    newArray[i] = filters[i2];
                    ++i;
                }
            }
            return newArray;
        }
        // When enabled, emojiFilter is appended once. The identity check stops repeats, so [a]
        // becomes [a, emojiFilter] and a second call returns it unchanged.
        int length = filters.length;
        for(int i3 = 0; i3 < length; ++i3) {
            if(filters[i3] == emojiFilter) {
                return filters;
            }
        }
        InputFilter[] newArray1 = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newArray1, 0, length);
        newArray1[length] = emojiFilter;
        return newArray1;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }
}
