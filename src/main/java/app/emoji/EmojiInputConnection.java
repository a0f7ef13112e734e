package app.emoji;

import app.billing.tasks.ActionDialogHandler;

import config.BillingClientBuilder;

import emojicompat.EmojiCompat;

import metadata.EmojiMetadataBuffer;

import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.nio.ByteBuffer;

/**
 * Wraps the editor's input connection so surrounding-text deletes try CacheLock.deleteSurrounding
 * first. The call reaches the wrapped connection only when that returns false.
 */
public final class EmojiInputConnection extends InputConnectionWrapper {
    public final EditText editText;
    public final CacheLock helper;

    public EmojiInputConnection(EditText editText, InputConnection inputConnection, EditorInfo editorInfo) {
        // Not mutable: setTarget cannot swap the wrapped connection later.
        super(inputConnection, false);
        this.editText = editText;

        helper = new CacheLock(0);
        // Metadata extras are written only when an EmojiCompat instance exists, its load state is
        // 1 and editorInfo is given.
        if(EmojiCompat.instance != null){
            EmojiCompat emojiCompat = EmojiCompat.get();
            if(emojiCompat.getLoadState() == 1 && editorInfo != null) {
                // A fresh EditorInfo may have no extras bundle.
                if(editorInfo.extras == null) {
                    editorInfo.extras = new Bundle();
                }

                BillingClientBuilder configOption = emojiCompat.config;
                BaseBundle extras = editorInfo.extras;
                EmojiMetadataBuffer buffer = (EmojiMetadataBuffer)((ActionDialogHandler)configOption.holder).host;
                int version = 0;
                // A zero offset means the field is absent, and the version then stays 0.
                int offset = buffer.fieldOffset(4);
                if(offset != 0) {
                    version = ((ByteBuffer) buffer.byteBuffer).getInt(offset + buffer.position);
                }

                // Once the load check passes, both keys are always written together.
                extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion", version);
                BaseBundle finalExtras = editorInfo.extras;
                finalExtras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        Editable editable = editText.getEditableText();
        // The code-point flag is false here and true in the code-point variant below.
        if(!CacheLock.deleteSurrounding(this, editable, beforeLength, afterLength, false)) {
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
        return true;
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        Editable editable = editText.getEditableText();
        if(!CacheLock.deleteSurrounding(this, editable, beforeLength, afterLength, true)) {
            return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
        }
        return true;
    }
}
