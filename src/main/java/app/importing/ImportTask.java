package app.importing;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.garrotix.activities.ManageDataActivity;
import com.garrotix.comm.dto.ImportResponse;

import java.io.InputStream;
import java.net.URLEncoder;

import api.ApiClient;
import api.DiarySync;
import app.listeners.ActionRunnable;
import app.oauth.util.CommonUtils;
import app.task.TaskRunner;
import app.ui2.PlaybackListener;

/**
 * State of one file import on the Manage Data screen: the screen, the API client, the server's
 * ImportResponse and what is shown when the import ends. As a progress task it uploads the picked
 * file; the server then asks for the date format of its rows (TaskRunner kind 16) before the
 * import runs (CallbackDispatcher kind 23).
 */
public class ImportTask implements PlaybackListener {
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

    /** The picked file. */
    public final Uri file;

    public ImportTask(ManageDataActivity activity, String key, Uri file) {
        this.activity = activity;
        this.key = key;
        this.importType = key;
        this.apiClient = new ApiClient(activity);
        this.file = file;
    }

    /** Uploads the file; an upload the server can import at once is finished here. */
    @Override
    public void start() {
        ApiClient api = (ApiClient) apiClient;
        try (InputStream in = ((Activity) activity).getContentResolver().openInputStream(file)) {
            String json = api.postBytes(String.format("/data/import/upload?fileName=%1$s&source=%2$s",
                    URLEncoder.encode(file.getLastPathSegment(), "UTF-8"), key), CommonUtils.readAll(in));
            ImportResponse answer = api.gson.fromJson(json, ImportResponse.class);
            response = answer;
            sourceBrand = answer.sourceBrand;
            if (answer.isOK()) {
                finishImport();
            }
        } catch (Exception e) {
            Log.getStackTraceString(e);
            errorMessage = e.getMessage() != null ? e.getMessage() : "Import failed!";
        }
    }

    /** Asks for the date format when the server needs it; shows a failed upload. */
    @Override
    public void end() {
        ImportResponse answer = (ImportResponse) response;
        if (errorMessage == null && answer != null && answer.isDateTimeFormatFail()) {
            new TaskRunner(this, 16, answer.fileName, false).run();
        } else if (answer == null || !answer.isOK()) {
            errorMessage = errorMessage != null ? errorMessage : "Import failed!";
            new ActionRunnable(this, 11).run();
        }
    }

    /**
     * Brings the imported entries down with a diary sync, then reports the end of the import on
     * the screen's UI thread (ActionRunnable kind 11).
     */
    public void finishImport() {
        new DiarySync((Activity) activity).sync(null, false, false, false, true, false, false);
        ((Activity) activity).runOnUiThread(new ActionRunnable(this, 11));
    }
}
