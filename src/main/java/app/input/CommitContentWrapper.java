/*
 * Intercepts rich content that an input method commits, such as images, and offers it to a
 * listener first. The wrapped connection receives the original call only when the listener
 * declines. Every other call passes straight to the target.
 */
package app.input;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class CommitContentWrapper extends InputConnectionWrapper {
    public final InputConnectionCompat.OnCommitContentListener callback;

    public CommitContentWrapper(InputConnection target, InputConnectionCompat.OnCommitContentListener callback) {
        // Passing false makes the wrapper immutable, so setTarget cannot swap the target later.
        super(target, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // Below API 25, or when the content is null, the listener receives null instead of a
        // wrapper.
        InputContentInfoCompat contentInfoHolder = (inputContentInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                ? InputContentInfoCompat.wrap(inputContentInfo)
                : null;
        // Returning true from the listener consumes the content; on false, the target gets the
        // untouched arguments.
        if (this.callback.onCommitContent(contentInfoHolder, flags, opts)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
