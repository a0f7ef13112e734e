/*
 * Abstracts committed content as its content and link URIs, MIME description, permission request
 * and underlying platform object.
 */
package app.input;

import android.content.ClipDescription;
import android.net.Uri;

public interface ContentInfo2 {

    Uri getContentUri();

    void requestPermission();

    Uri getLinkUri();

    Object unwrap();

    ClipDescription getDescription();
}
