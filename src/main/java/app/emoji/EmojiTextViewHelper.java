/*
 * Does by hand for a TextView what emoji2's view helper does: a flag records whether emoji
 * handling is on, and applyEnabled rewrites the view's transformation method and filters through
 * the two wrap methods so they match it. The reflective helpers at the bottom look up and
 * instantiate the library's package-private classes, turning any lookup, access or constructor
 * failure into an IllegalStateException. The one filter instance made at construction is the one
 * added back each time, which lets wrapFilters find it by identity.
 */
package app.emoji;

import provider.BaseFontProvider;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import java.lang.reflect.Constructor;

/**
 * Keeps the TextView's transformation method and input filters in step with enabled: emoji
 * handling is added when on and removed when off. The filter and transformation method are
 * emoji2's package-private EmojiInputFilter and EmojiTransformationMethod, reached through
 * reflection.
 */
public final class EmojiTextViewHelper extends BaseFontProvider {
    public final TextView textView;
    /**
     * Starts true; only applyEnabled changes it, and both wrap methods read it, so it is set
     * before they run.
     */
    public boolean enabled;
    public final InputFilter emojiFilter;

    public EmojiTextViewHelper(TextView textView) {
        super(0);
        this.textView = textView;
        enabled = true;
        // Built once and reused, so repeated enables never stack several copies; construction
        // fails with IllegalStateException if the class or constructor cannot be reached.
        emojiFilter = (InputFilter) create("EmojiInputFilter", TextView.class, textView);
    }

    @Override
    public final void refreshTransformation(boolean allCaps) {
        // With allCaps false nothing changes; true re-applies the current method through
        // wrapTransformationMethod, which leaves an already wrapped method as it is.
        if(allCaps) {
            TextView textView = this.textView;
            textView.setTransformationMethod(this.wrapTransformationMethod(textView.getTransformationMethod()));
        }
    }

    @Override
    public final void applyEnabled(boolean enabled) {
        this.enabled = enabled;
        TextView textView = this.textView;
        // Both the transformation method and the filters are re-set, so turning emoji off removes
        // the emoji pieces just as turning it on adds them.
        textView.setTransformationMethod(this.wrapTransformationMethod(textView.getTransformationMethod()));
        textView.setFilters(this.wrapFilters(textView.getFilters()));
    }

    @Override
    public final TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
        if(enabled) {
            // Skipped when already wrapped, so enabling twice does not nest, and for password
            // fields, whose masking method is left alone; a null method is wrapped too.
            if(!views("EmojiTransformationMethod").isInstance(transformationMethod) && !(transformationMethod instanceof PasswordTransformationMethod)) {
                transformationMethod = (TransformationMethod) create("EmojiTransformationMethod", TransformationMethod.class, transformationMethod);
            }
        }
        else {
            if(views("EmojiTransformationMethod").isInstance(transformationMethod)) {
                try {
                    // Disabling unwraps one level through the library's
                    // getOriginalTransformationMethod, called reflectively; a method that is not
                    // wrapped is returned unchanged.
                    java.lang.reflect.Method original = views("EmojiTransformationMethod").getDeclaredMethod("getOriginalTransformationMethod");
                    original.setAccessible(true);
                    return (TransformationMethod) original.invoke(transformationMethod);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return transformationMethod;
    }

    @Override
    public final InputFilter[] wrapFilters(InputFilter[] filters) {
        if(!enabled) {
            // When disabled, every EmojiInputFilter is removed, not only emojiFilter. Indexes are
            // collected first so the new array can be sized, e.g. [a, EmojiInputFilter, b] becomes [a, b].
            SparseArray shouldBeRemoved = new SparseArray(1);
            int i = 0;
            for(int i1 = 0; i1 < filters.length; ++i1) {
                InputFilter filter = filters[i1];
                if(views("EmojiInputFilter").isInstance(filter)) {
                    shouldBeRemoved.put(i1, filter);
                }
            }
            if(shouldBeRemoved.size() == 0) {
                return filters;
            }
            InputFilter[] newArray = new InputFilter[filters.length - shouldBeRemoved.size()];
            for(int i2 = 0; i2 < filters.length; ++i2) {
                // Keys in the SparseArray are original indexes; a negative indexOfKey means the
                // slot is kept, and i is the next free slot in the smaller array.
                if(shouldBeRemoved.indexOfKey(i2) < 0) {
                    newArray[i] = filters[i2];
                    ++i;
                }
            }
            return newArray;
        }
        // Enabled: if emojiFilter itself is present, by identity, the array is returned as is;
        // otherwise a copy one longer gets it last, e.g. [a, b] becomes [a, b, emojiFilter]. A
        // different EmojiInputFilter instance does not count.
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

    /** emoji2's package-private views class of that name. */
    private static Class<?> views(String name) {
        try {
            return Class.forName("androidx.emoji2.viewsintegration." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new object of emoji2's package-private views class, through its one-argument constructor. */
    private static Object create(String name, Class<?> type, Object arg) {
        try {
            Constructor<?> constructor = views(name).getDeclaredConstructor(type);
            constructor.setAccessible(true);
            return constructor.newInstance(arg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
