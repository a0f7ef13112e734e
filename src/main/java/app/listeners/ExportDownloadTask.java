/*
 * Queues a server export as a system download into the public Downloads folder. start builds the
 * file name and URL from isFood, timestamp and format, adds the ApiClient's bearer token, cookie
 * and the language header, and hands the request to DownloadManager. From there the system service
 * downloads the file and shows the notification. end does nothing.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import api.ApiClient;
import app.insulin.PreferenceHelper;
import app.ui2.PlaybackListener;
import app.util.StringUtils;

import java.io.File;

public final class ExportDownloadTask implements PlaybackListener {
    /**
     * Chooses both the endpoint (food or entries) and the file name prefix.
     */
    public final boolean isFood;

    public final long timestamp;

    public final BaseActivity context;

    public final String format;

    public final String title;

    public final boolean useCsv;

    public ExportDownloadTask(final BaseActivity context, final boolean isFood, final long timestamp, final String format, final String title, final boolean useCsv) {
        this.context = context;
        this.isFood = isFood;
        this.timestamp = timestamp;
        this.format = format;
        this.title = title;
        this.useCsv = useCsv;
    }

    @Override
    public void end() {
    }

    @Override
    public void start() {
        Context context = this.context;
        ApiClient apiClient = new ApiClient(context);
        File exports = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        StringBuilder sb = new StringBuilder();
        // The name is the prefix, then the timestamp, then ".csv". For example, isFood with
        // timestamp 123 gives healthlog-food-export-123.csv, whatever useCsv is.
        String filename = StringUtils.concat(sb.append(isFood ? "healthlog-food-export-" : "healthlog-entries-export-"), timestamp, ".csv");
        File exportFile = new File(exports, filename);
        String token = apiClient.token;
        String cookie = apiClient.cookie;
        // format fills %1$s in the fileFormat query parameter appended to baseUrl.
        Uri url = Uri.parse(apiClient.baseUrl + String.format((isFood ? "/data/export/food?fileFormat=%1$s" : "/data/export/entries?fileFormat=%1$s"), format));
        // Notification visibility 1 is VISIBILITY_VISIBLE_NOTIFY_COMPLETED, so the notification
        // stays after the download finishes. useCsv only chooses the MIME type.
        DownloadManager.Request request = new DownloadManager.Request(url)
                .addRequestHeader("Authorization", "Bearer " + token)
                .addRequestHeader("Content-Language", PreferenceHelper.getLanguage2())
                .addRequestHeader("Cookie", cookie)
                .setTitle(title)
                .setDescription("Downloading")
                .setMimeType(useCsv ? "text/csv" : "application/vnd.ms-excel")
                .setNotificationVisibility(1)
                .setDestinationUri(Uri.fromFile(exportFile))
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id returned by enqueue is not kept, so this task cannot follow or cancel
        // the download later.
        manager.enqueue(request);
    }
}
