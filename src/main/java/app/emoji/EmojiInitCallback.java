/*
 * When EmojiCompat finishes initializing, onInitialized hands the EditText, held only through a
 * weak reference so this callback does not keep it alive, to EmojiTextWatcher.process with 1.
 */
package app.emoji;

import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.WeakReference;

public final class EmojiInitCallback extends EmojiCompat.InitCallback {
    public final WeakReference editTextRef;

    public EmojiInitCallback(EditText editText) {
        super();
        editTextRef = new WeakReference<>(editText);
    }

    @Override
    public final void onInitialized() {
        EmojiTextWatcher.process(((EditText)editTextRef.get()), 1);
    }
}
