package app.emoji;

import android.text.Editable;

/**
 * The Editable.Factory shared by every emoji-enabled EditText. instance is created once, under
 * lock; watcherClass is DynamicLayout's ChangeWatcher class when it could be found.
 */
public final class EmojiEditableFactory extends Editable.Factory {
    public static final Object lock = new Object();
    public static volatile EmojiEditableFactory instance;
    public static Class<?> watcherClass;

    @Override
    public Editable newEditable(CharSequence source) {
        return super.newEditable(source);
    }
}
