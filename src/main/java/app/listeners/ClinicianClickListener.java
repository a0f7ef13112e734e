/*
 * Handles clicks on a ClinicianActivity, with the action chosen per instance. The actions show the
 * map, send an e-mail, open the web site, dial one of two phone numbers or close the screen; any
 * other value shows a warning dialog whose answer goes to a CallbackDispatcher. Each action reads
 * the clinician data from the activity at click time.
 */
package app.listeners;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.garrotix.activities.ClinicianActivity;

import java.util.List;

import app.callback.CallbackDispatcher;
import app.prefs.TaggedHolder;
import app.ui2.UiHelper;

public final class ClinicianClickListener implements View.OnClickListener {
    public final int action;
    public final ClinicianActivity activity;

    public ClinicianClickListener(ClinicianActivity clinicianActivity, int action) {
        this.action = action;
        this.activity = clinicianActivity;
    }

    @Override
    public final void onClick(View view) {
        ClinicianActivity clinicianActivity = this.activity;
        switch (this.action) {
            case 0:
                // INVISIBLE keeps the address row's space in the layout while the map row is
                // handled in the background by a TaggedHolder with code 28.
                clinicianActivity.addressRow.setVisibility(View.INVISIBLE);
                UiHelper.runInBackground(clinicianActivity, clinicianActivity.mapRow, new TaggedHolder(clinicianActivity, 28));
                return;
            case 1:
                int defaultFlag = ClinicianActivity.defaultState;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/html");
                List<ResolveInfo> queryIntentActivities = clinicianActivity.getPackageManager().queryIntentActivities(intent, 0);
                // When no app handles a text/html SEND intent, the click does nothing.
                if (!queryIntentActivities.isEmpty()) {
                    // prefer an e-mail app when one is installed
                    for (ResolveInfo info : queryIntentActivities) {
                        // Matches "email" case-insensitively in the package or activity class
                        // name. The first match pins the intent to that package, so the chooser
                        // lists only its activities; without a match every SEND handler is
                        // offered.
                        if (info.activityInfo.packageName.toLowerCase().contains("email") || info.activityInfo.name.toLowerCase().contains("email")) {
                            intent.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }
                    intent.putExtra("android.intent.extra.EMAIL", new String[]{clinicianActivity.clinician.email});
                    clinicianActivity.startActivity(Intent.createChooser(intent, clinicianActivity.getString(2131886854)));
                    return;
                }
                return;
            case 2:
                // The web_site text is parsed as stored and handed to whichever app handles VIEW
                // for that URI.
                clinicianActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(clinicianActivity.clinician.web_site)));
                return;
            case 3:
                ClinicianActivity.dialNumber(clinicianActivity, clinicianActivity.clinician.cell_phone_number);
                return;
            case 4:
                ClinicianActivity.dialNumber(clinicianActivity, clinicianActivity.clinician.other_phone_number);
                return;
            case 5:
                clinicianActivity.finish();
                return;
            default:
                UiHelper.showWarningDialog(clinicianActivity, new CallbackDispatcher(this, 9), clinicianActivity.getString(2131886643), clinicianActivity.getString(2131886644));
                return;
        }
    }
}
