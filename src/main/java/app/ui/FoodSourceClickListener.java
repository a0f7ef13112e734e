/*
 * Handles two buttons shown while choosing a food source. Mode 0 switches CalculatorActivity to an
 * Edamam search for the current text, and any other mode starts a barcode scan. Both first check
 * the feature flag. When it is off, they show a disclaimer dialog instead, with a TaggedHolder in
 * mode 3 as its callback. The ProfileTaskRunner holder supplies the activity as target and the
 * open picker AlertDialog as data, and that dialog is dismissed before acting.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import app.database.EdamamFoodSearch;
import app.database.FoodSource;
import app.billing.tasks.ProfileTaskRunner;
import app.prefs.PrefsHelper;
import app.insulin.PreferenceHelper;
import app.prefs.TaggedHolder;
import app.ui2.UiHelper;
import com.garrotix.R;
import com.garrotix.activities.CalculatorActivity;
import com.garrotix.fragments.FoodEdamamView;

public final class FoodSourceClickListener implements View.OnClickListener {
    public final int mode;
    public final FoodEdamamView view;
    public final ProfileTaskRunner holder;

    public FoodSourceClickListener(FoodEdamamView view, ProfileTaskRunner holder, int index) {
        this.mode = index;
        this.view = view;
        this.holder = holder;
    }

    public final void onClick(View clickedView) {
        Object holder = this.holder;
        View view = this.view;
        switch (this.mode) {
            case 0:
                if (!PreferenceHelper.isFeatureFlagEnabled()) {
                    // With the flag off, only the disclaimer is shown and no search is started.
                    UiHelper.showAlertDialog(view.getContext(), new TaggedHolder(this, 3), view.getContext().getString(R.string.label_disclaimer), view.getContext().getString(R.string.text_disclaimer_full), view.getContext().getString(R.string.text_disclaimer_learn_more), view.getContext().getString(R.string.dialog_okay), false);
                    break;
                } else {
                    AlertDialog alertDialog;

                    // The holder's target must be a CalculatorActivity and its data an AlertDialog
                    // or null, or these casts fail.
                    CalculatorActivity activity = (CalculatorActivity) ((ProfileTaskRunner) holder).target;
                    activity.usingPrivateSearch = true;
                    alertDialog = (AlertDialog) ((ProfileTaskRunner) holder).data;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    int sourceType = EdamamFoodSearch.sourceType;
                    activity.sourceName = "Edamam";
                    // The source name and type are set before the search starts, so the search
                    // runs against Edamam.
                    activity.activeSource = FoodSource.EDAMAM;
                    UiHelper.hideKeyboard(activity, activity.searchEdit);
                    // Searches for the text currently in the search field once the keyboard is
                    // hidden.
                    CalculatorActivity.searchExternalSource(activity, activity.searchEdit.getText().toString(), 0);
                    // The dialog is read from the holder again after the search starts and
                    // dismissed once more if still set.
                    alertDialog = (AlertDialog) ((ProfileTaskRunner) holder).data;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        return;
                    }
                    break;
                }
            // Every mode other than 0 takes this path.
            default:
                if (!PreferenceHelper.isFeatureFlagEnabled()) {
                    UiHelper.showAlertDialog(view.getContext(), new TaggedHolder(this, 3), view.getContext().getString(R.string.label_disclaimer), view.getContext().getString(R.string.text_disclaimer_full), view.getContext().getString(R.string.text_disclaimer_learn_more), view.getContext().getString(R.string.dialog_okay), false);
                    break;
                } else {
                    AlertDialog alertDialog;
                    CalculatorActivity activity = (CalculatorActivity) ((ProfileTaskRunner) holder).target;
                    activity.usingPrivateSearch = true;
                    alertDialog = (AlertDialog) ((ProfileTaskRunner) holder).data;
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // Starts the barcode scanner from the calculator activity after dismissing the
                    // picker.
                    CalculatorActivity.startBarcodeScan(activity, 6);
                    return;
                }
        }
    }
}
