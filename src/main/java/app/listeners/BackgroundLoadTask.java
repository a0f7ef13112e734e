/*
 * Runs one of two background jobs chosen by kind, then hands the result to the UI thread. With
 * kind 0 it downloads a clinician's photo through an ApiClient, stores it, reloads it as a Bitmap
 * and posts it to a TaskRunner. With any other kind it sets a chart's scale, works out the visible
 * time window from the scroll position and loads entries for a padded range into the chart's data,
 * then posts a CallbackRunner. The blocking work happens inside run, and only the finishing step
 * goes through runOnUiThread.
 */
package app.listeners;

import com.garrotix.activities.BaseActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import api.ApiClient;
import app.task.TaskRunner;
import app.ui.GlucoseChartView;
import app.ui.callbacks.CallbackRunner;
import app.ui2.UiHelper;
import com.garrotix.activities.CliniciansListActivity;
import com.garrotix.activities.GraphboardActivity;

import java.util.Date;

public final class BackgroundLoadTask implements Runnable {
    public final int index;

    /**
     * Not read inside run, but the whole task is passed as `this` to TaskRunner and
     * CallbackRunner, so it travels with them.
     */
    public final KeyEvent.Callback view;

    public final BaseActivity owner;

    /**
     * Its type depends on kind: an ApiClient for kind 0, a GlucoseChartView otherwise. A mismatch
     * throws ClassCastException in run.
     */
    public final Object target;

    /**
     * 0 selects the photo download, and every other value selects the chart load. owner must be a
     * CliniciansListActivity or a GraphboardActivity to match.
     */
    public final int kind;

    public BackgroundLoadTask(final BaseActivity owner, final Object target, final int index, final KeyEvent.Callback view, final int kind) {
        this.kind = kind;

        this.owner = owner;
        this.target = target;
        this.index = index;
        this.view = view;
    }

    @Override
    public final void run() {
        int i;
        Activity activity;

        switch (kind) {
            case 0:
                i = index;
                // For kind 0, index is the clinician's user id, widened to long for the API and
                // storage calls.
                final long clinician_user_id = i;
                final ApiClient apiClient = (ApiClient) target;
                byte[] clinicianPhoto = apiClient.getClinicianPhoto(clinician_user_id);
                // When no photo comes back, nothing is saved or posted, so the UI is left
                // unchanged.
                if (clinicianPhoto != null) {
                    activity = (CliniciansListActivity) owner;
                    UiHelper.saveClinicianPhoto(activity, clinicianPhoto, clinician_user_id);
                    // The photo is saved first and then read back by the int id, so the Bitmap
                    // shown is the stored copy.
                    final Bitmap photo = UiHelper.loadClinicianPhoto(activity, i);
                    activity.runOnUiThread(new TaskRunner(this, 9, photo, false));
                    break;
                }
                break;
            default:
                final GlucoseChartView glucoseChartView = (GlucoseChartView) target;
                glucoseChartView.setScale(index);

                // l and h are the left and right edges of the plot area in pixels, so h - l is the
                // drawable width.
                int l = glucoseChartView.leftMargin;
                int h = glucoseChartView.viewWidth - glucoseChartView.rightMargin;

                // 1h = 3600000ms

                long time = glucoseChartView.referenceTime - (long) ((glucoseChartView.scrollOffset.x / glucoseChartView.pxPerHour) * 3600000);
                // time is referenceTime moved back by the horizontal scroll turned into hours. For
                // example, a scroll of 120 px at 60 px per hour moves it back 2 hours.
                Date referenceTime = new Date(time);
                // Start of the visible window: one plot width earlier. A 600 px width at 60 px per
                // hour spans 10 hours.
                Date referenceTimeFrom = new Date(referenceTime.getTime() - (long) (((h - l) / glucoseChartView.pxPerHour) * 3600000));
                // 10*3600*24*1000L is 864,000,000 ms, or 10 days. The L makes the last multiply a
                // long one, and the range is padded by this much on both sides.
                Date from = new Date(referenceTimeFrom.getTime() - 10 * 3600 * 24 * 1000L);
                Date to = new Date(referenceTime.getTime() + 10 * 3600 * 24 * 1000L);
                // Results are written into the chart's own graphData before the UI callback below
                // is posted.
                glucoseChartView.repository.getEntriesWithBasalRates(from, to, glucoseChartView.graphData);
                CallbackRunner runnable = new CallbackRunner(this, 21);
                activity = (GraphboardActivity) owner;
                activity.runOnUiThread(runnable);
                break;
        }
    }
}
