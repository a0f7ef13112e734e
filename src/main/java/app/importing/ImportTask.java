package app.importing;

import android.app.Activity;

import app.listeners.ActionRunnable;

/**
 * State of one file import on the Manage Data screen: the screen, the API client, the server's
 * ImportResponse and what is shown when the import ends.
 */
public class ImportTask {
    /** The ManageDataActivity running the import. */
    public Object activity;

    /** Name of the import source; it selects the source's date-format pair. */
    public Object key;

    /** The ApiClient the import is sent through. */
    public Object apiClient;

    /** The last ImportResponse from the server. */
    public Object response;

    /** Brand of the source device, sent with the import. */
    public Object sourceBrand;

    /** Set when the import failed; shown instead of the result. */
    public Object errorMessage;

    /** Import type named in the analytics event. */
    public Object importType;

    /** Reports the end of the import on the screen's UI thread (ActionRunnable kind 11). */
    public void finishImport() {
        ((Activity) activity).runOnUiThread(new ActionRunnable(this, 11));
    }
}
