/*
 * Implements ContentInfo2 by delegating each call to one platform InputContentInfo. That object is
 * either passed in or built from a content URI, a description and a link URI. unwrap returns that
 * same instance.
 */
package app.input;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoImpl implements ContentInfo2 {
    public final InputContentInfo contentInfo;

    /**
     * The argument must be an InputContentInfo or the cast throws; a null is stored and fails on
     * the first delegated call.
     */
    public InputContentInfoImpl(Object obj) {
       this.contentInfo = (InputContentInfo) obj;
    }

    public InputContentInfoImpl(Uri uri, ClipDescription clipDescription, Uri linkUri) {
        this.contentInfo = new InputContentInfo(uri, clipDescription, linkUri);
    }

    @Override
    public final Uri getContentUri() {
        return this.contentInfo.getContentUri();
    }

    @Override
    public final void requestPermission() {
        this.contentInfo.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return this.contentInfo.getLinkUri();
    }

    @Override
    public final Object unwrap() {
        return this.contentInfo;
    }

    @Override
    public final ClipDescription getDescription() {
        return this.contentInfo.getDescription();
    }
}
