/*
 * Adapts emoji2's own EmojiTextViewHelper to the BaseFontProvider hooks, forwarding all-caps,
 * enabled state, transformation method and input filters to it.
 */
package app.emoji;

import androidx.emoji2.text.EmojiCompat;

import provider.BaseFontProvider;

import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.widget.TextView;

/**
 * Every call checks EmojiCompat.isConfigured(). With no instance, inputs are returned unchanged and
 * nothing is applied to the TextView.
 */
public final class EmojiTextHelperWrapper extends BaseFontProvider {
    /**
     * Fully qualified because this package has its own class with the same simple name.
     */
    public final androidx.emoji2.viewsintegration.EmojiTextViewHelper textViewHelper;

    public EmojiTextHelperWrapper(TextView textView) {
        super(0);
        this.textViewHelper = new androidx.emoji2.viewsintegration.EmojiTextViewHelper(textView);
    }

    @Override
    public final void refreshTransformation(boolean allCaps) {
        if((EmojiCompat.isConfigured() ? 1 : 0) == 0) {
            return;
        }
       // Only reached when EmojiCompat is configured; the all-caps flag goes straight to the
       // library helper.
       textViewHelper.setAllCaps(allCaps);
    }

    @Override
    public final void applyEnabled(boolean enabled) {
        // Both branches call setEnabled, so the enabled state is forwarded whether or not
        // EmojiCompat is configured, unlike the other hooks.
        int val = (EmojiCompat.isConfigured() ? 1 : 0);
        androidx.emoji2.viewsintegration.EmojiTextViewHelper helper = textViewHelper;
        if(val == 0) {
            helper.setEnabled(enabled);
        }else {
            helper.setEnabled(enabled);
        }
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if((EmojiCompat.isConfigured() ? 1 : 0) == 0) {
            return transformationMethod;
        }
        return textViewHelper.wrapTransformationMethod(transformationMethod);
    }

    @Override
    public final InputFilter[] wrapFilters(InputFilter[] filters) {
        if((EmojiCompat.isConfigured() ? 1 : 0) == 0) {
            return filters;
        }
        return textViewHelper.getFilters(filters);
    }

    @Override
    public final boolean isEnabled() {
        // Reads the library helper directly, without the configured check the other hooks make.
        return textViewHelper.isEnabled();
    }
}
