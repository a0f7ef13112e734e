package app.ui;

import android.preference.PreferenceManager;
import android.view.View;

/**
 * Click on one of the four external food sources of a FoodSourceDialog. The choice is stored as
 * PREF_EXTERNAL_SOURCE_ON_FOOD_SCREEN (1 to 4), which the dialog and the food screen read.
 */
public final class FoodActionListener implements View.OnClickListener {
    public final FoodSourceDialog dialog;
    public final int index;

    public FoodActionListener(FoodSourceDialog dialog, int index) {
        this.dialog = dialog;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        PreferenceManager.getDefaultSharedPreferences(view.getContext()).edit()
                .putInt("PREF_EXTERNAL_SOURCE_ON_FOOD_SCREEN", index + 1)
                .apply();
    }
}
