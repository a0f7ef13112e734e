package app.input;

import app.common.ContentInfoHolder;
import app.content.ContentCommitCallback;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class CommitContentWrapper extends InputConnectionWrapper {
    public final ContentCommitCallback callback;

    public CommitContentWrapper(InputConnection target, ContentCommitCallback callback) {
        super(target, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // InputContentInfo exists only from API 25. Below that, or when no info is passed, the
        // callback receives null instead.
        ContentInfoHolder contentInfoHolder = (inputContentInfo != null && Build.VERSION.SDK_INT >= 25)
                ? new ContentInfoHolder(new InputContentInfoImpl(inputContentInfo), 13)
                : null;
        // If the callback consumes the content, the wrapped connection never sees it. Otherwise
        // the call falls through unchanged.
        if (this.callback.onCommitContent(contentInfoHolder, flags, opts)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
