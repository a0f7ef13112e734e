/*
 * Wraps an EditText's input connection for emoji2. On construction it lets EmojiCompat stamp the
 * EditorInfo extras once emoji data has loaded, and each surrounding-text delete goes to
 * EmojiCompat with the EditText's own Editable before falling back to the wrapped connection.
 */
package app.emoji;

import androidx.emoji2.text.EmojiCompat;

import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * Wraps the editor's input connection so surrounding-text deletes try EmojiCompat.handleDeleteSurroundingText
 * first. The call reaches the wrapped connection only when that returns false.
 */
public final class EmojiInputConnection extends InputConnectionWrapper {
    public final EditText editText;

    public EmojiInputConnection(EditText editText, InputConnection inputConnection, EditorInfo editorInfo) {
        // Passing false makes the wrapper immutable, so its target stays the connection given
        // here.
        super(inputConnection, false);
        this.editText = editText;

        if(EmojiCompat.isConfigured()){
            EmojiCompat emojiCompat = EmojiCompat.get();
            // A load state of 1 is EmojiCompat's succeeded state; before data loads, or with no
            // EditorInfo, the extras are left untouched.
            if(emojiCompat.getLoadState() == 1 && editorInfo != null) {
                // updateEditorInfo writes into extras, so a Bundle is created when the editor
                // supplied none.
                if(editorInfo.extras == null) {
                    editorInfo.extras = new Bundle();
                }

                // EmojiCompat writes the metadata version and the replace-all flag (false unless
                // configured) into the extras.
                emojiCompat.updateEditorInfo(editorInfo);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        Editable editable = editText.getEditableText();
        // The final flag tells EmojiCompat whether the lengths count UTF-16 chars (false here) or
        // code points (true in the method below).
        if(!EmojiCompat.handleDeleteSurroundingText(this, editable, beforeLength, afterLength, false)) {
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
        return true;
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        Editable editable = editText.getEditableText();
        if(!EmojiCompat.handleDeleteSurroundingText(this, editable, beforeLength, afterLength, true)) {
            return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }
        return true;
    }
}
