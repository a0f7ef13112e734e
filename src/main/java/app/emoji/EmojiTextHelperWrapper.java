package app.emoji;

import emojicompat.EmojiCompat;

import provider.BaseFontProvider;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

/**
 * Every call checks EmojiCompat.instance. With no instance, inputs are returned unchanged and
 * nothing is applied to the TextView.
 */
public final class EmojiTextHelperWrapper extends BaseFontProvider {
    public final EmojiTextViewHelper textViewHelper;

    public EmojiTextHelperWrapper(TextView textView) {
        super(0);
        this.textViewHelper = new EmojiTextViewHelper(textView);
    }

    @Override
    public final void refreshTransformation(boolean allCaps) {
        if((EmojiCompat.instance == null ? 0 : 1) == 0) {
            return;
        }
       textViewHelper.refreshTransformation(allCaps);
    }

    @Override
    public final void applyEnabled(boolean enabled) {
        int val = (EmojiCompat.instance == null ? 0 : 1);
        EmojiTextViewHelper helper = textViewHelper;
        // Without an instance only the flag is stored, so isEnabled reports the requested state
        // while the view stays untouched.
        if(val == 0) {
            helper.enabled = enabled;
        }else {
            helper.applyEnabled(enabled);
        }
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if((EmojiCompat.instance == null ? 0 : 1) == 0) {
            return transformationMethod;
        }
        return textViewHelper.wrapTransformationMethod(transformationMethod);
    }

    @Override
    public final InputFilter[] wrapFilters(InputFilter[] filters) {
        if((EmojiCompat.instance == null ? 0 : 1) == 0) {
            return filters;
        }
        return textViewHelper.wrapFilters(filters);
    }

    @Override
    public final boolean isEnabled() {
        return textViewHelper.enabled;
    }
}
