/*
 * Sends taps on the main menu of MainActivity to the screen or dialog picked by _switch when the
 * listener is built. Most cases start an activity with an explicit Intent, some with extras for
 * the target. The calculator opens two ways, food view only in case 0 and calculator only in the
 * default, by setting showFood and showCalculator to opposite values. Other cases open a log
 * entry, a basal dialog with a MainDialogCallback or a confirm dialog for the API account. One
 * case toggles dark mode and redraws its button icon.
 */
package app.listeners;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.insulin.PreferenceHelper;
import app.ui.BasalDialog;
import app.ui2.UiHelper;
import api.ApiClient;
import app.billing.tasks.MultiPurposeHolder;
import com.garrotix.activities.AnalyticsActivity;
import com.garrotix.activities.CGMActivity;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.CliniciansSearchActivity;
import com.garrotix.activities.DiGAPrescriptionActivity;
import com.garrotix.activities.LogbookActivity;
import com.garrotix.activities.MainActivity;
import com.garrotix.activities.RemindersActivity;
import com.garrotix.activities.ReportsActivity;
import com.garrotix.activities.StatisticsActivity;
import com.garrotix.fragments.MainMenu;

public final class MainMenuClickListener implements View.OnClickListener {
    public final MainActivity activity;
    // Selects which menu action this listener performs.
    public final int _switch;

    public MainMenuClickListener(MainActivity mainActivity, int i) {
        this._switch = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        Intent intent;
        switch (this._switch) {
            case 0:
                intent = new Intent(mainActivity, CalculatorActivity.class);
                // Both extras are set, so the calculator starts with exactly one of its two views
                // shown.
                intent.putExtra("showFood", true);
                intent.putExtra("showCalculator", false);
                mainActivity.startActivity(intent);
                return;
            case 1:
                mainActivity.startActivity(new Intent(mainActivity, CliniciansSearchActivity.class));
                return;
            case 2:
                // The CGM screen opens only when Fendaria is not in use. Otherwise the click does
                // nothing.
                if (!PreferenceHelper.isUseFendaria()) {
                    mainActivity.startActivity(new Intent(mainActivity, CGMActivity.class));
                    return;
                }
                return;
            case 3:
                // The callback uses tag 2, which falls to MainDialogCallback's default branch.
                MainDialogCallback mainDialogCallback = new MainDialogCallback(mainActivity, 2);
                new BasalDialog(mainActivity, mainDialogCallback).show(false, false);
                return;
            case 4:
                mainActivity.startActivity(new Intent(mainActivity, RemindersActivity.class));
                return;
            case 5:
                boolean z = MainActivity.nightModeApplied;
                mainActivity.toggleDarkMode();
                // The icon is picked after toggling, so it reflects the new mode: one drawable
                // when dark mode is on, the other when it is off.
                int i = PreferenceHelper.isDarkModeEnabled() ? 2131231188 : 2131231219;
                Drawable drawable = androidx.core.content.ContextCompat.getDrawable(mainActivity, i);
                BitmapDrawable scaledIcon = UiHelper.scaledIcon;
                // The drawable is tinted with a fixed ARGB color before it becomes the button's
                // left image.
                androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, -7434610);
                mainActivity.darkModeButton.setLeftImage(drawable);
                return;
            case 6:
                // Cases 6 and 12 make the same openLogEntry call.
                MainMenu.openLogEntry(mainActivity, -2L, -1);
                return;
            case 7:
                mainActivity.startActivity(new Intent(mainActivity, AnalyticsActivity.class));
                return;
            case 8:
                ApiClient apiClient = new ApiClient(mainActivity);
                // The confirm dialog shows the client's username. It receives the client inside a
                // MultiPurposeHolder tagged 10, so its follow-up works on the same client
                // instance.
                mainActivity.showConfirmDialog(mainActivity, apiClient.username, null, new MultiPurposeHolder(10, this, apiClient));
                return;
            case 9:
                intent = new Intent(mainActivity, DiGAPrescriptionActivity.class);
                intent.putExtra("update_code", true);
                mainActivity.startActivity(intent);
                return;
            case 10:
                mainActivity.startActivity(new Intent(mainActivity, ReportsActivity.class));
                return;
            case 11:
                mainActivity.startActivity(new Intent(mainActivity, StatisticsActivity.class));
                return;
            case 12:
                MainMenu.openLogEntry(mainActivity, -2L, -1);
                return;
            case 13:
                mainActivity.startActivity(new Intent(mainActivity, LogbookActivity.class));
                return;
            default:
                intent = new Intent(mainActivity, CalculatorActivity.class);
                intent.putExtra("showFood", false);
                intent.putExtra("showCalculator", true);
                mainActivity.startActivity(intent);
                return;
        }
    }
}
