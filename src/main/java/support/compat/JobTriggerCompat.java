/*
 * Static helpers that pass straight through to platform calls, for HTML parsing and for JobInfo
 * content-URI triggers. Each one only forwards its arguments.
 */
package support.compat;

import android.app.job.JobInfo;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

public abstract class JobTriggerCompat {

    public static Spanned fromHtml(String htmlText) {
        // Flag 0 is Html.FROM_HTML_MODE_LEGACY.
        return Html.fromHtml(htmlText, 0);
    }

    /**
     * Does nothing.
     */
    public static void init() {}

    public static void setContentUpdateDelay(JobInfo.Builder builder, long delay) {
        // The delay is in milliseconds.
        builder.setTriggerContentUpdateDelay(delay);
    }

    public static void setContentMaxDelay(JobInfo.Builder builder, long delay) {
        // The maximum delay is in milliseconds.
        builder.setTriggerContentMaxDelay(delay);
    }

    public static JobInfo.TriggerContentUri createContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static void addContentUri(JobInfo.Builder builder, JobInfo.TriggerContentUri uri) {
        builder.addTriggerContentUri(uri);
    }
}
