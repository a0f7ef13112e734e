/*
 * Wraps newer platform calls in static methods, so callers reach topics requests, deletion
 * requests, handwriting settings and a namespaced job scheduler through one class. The last two
 * methods have empty bodies.
 */
package app.compat2;

import android.adservices.measurement.DeletionRequest;
import android.adservices.topics.GetTopicsRequest;
import android.app.job.JobScheduler;
import android.widget.EditText;

import com.google.android.material.search.SearchBar;

public abstract class ApiCompat {
    public static GetTopicsRequest.Builder newTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    public static GetTopicsRequest.Builder withAdsSdkName(GetTopicsRequest.Builder builder) {
        return builder.setAdsSdkName("");
    }

    public static JobScheduler systemJobScheduler(JobScheduler base) {
        // Returns the scheduler for that fixed namespace, keeping its jobs apart from the base
        // scheduler's default namespace.
        return base.forNamespace("androidx.work.systemjobscheduler");
    }

    public static void newDeletionRequestBuilder() {
        // The builder is created and discarded; nothing is returned.
        new DeletionRequest.Builder();
    }

    public static void enableHandwriting(EditText widget) {
        widget.setIsHandwritingDelegate(true);
    }

    public static void setHandwritingBoundsOffsets(SearchBar search, float left, float right) {
        // Only the left and right offsets come from the caller; top and bottom are fixed at zero.
        search.setHandwritingBoundsOffsets(left, 0f, right, 0f);
    }

    public static void noOpFirst() {

    }

    public static void noOpSecond() {

    }
}
