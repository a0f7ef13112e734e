package com.garrotix.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.garrotix.StartApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The calculator's food screen as a new user reaches it, and its online-sources dialog. */
final class FoodSources {

    private FoodSources() {
    }

    /** A fresh device started from the launcher, then the food screen with the query typed in. */
    static CalculatorActivity openFoodScreen(String query) throws Exception {
        CalculatorFoodTest.freshDevice();
        launch();
        CalculatorActivity calculator = foodScreen();
        calculator.searchEdit.setText(query);
        CalculatorFoodTest.search(calculator);
        return calculator;
    }

    /** Starts the app from the launcher and lets it settle. */
    static void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartApp.settle(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());
    }

    /** The food screen as the calculator's food tile opens it. */
    static CalculatorActivity foodScreen() {
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class).putExtra("showFood", true);
        return Robolectric.buildActivity(CalculatorActivity.class, tile).setup().get();
    }

    /** Taps the sources link, the source's choice in the dialog (by view id) and OK. */
    static void choose(CalculatorActivity calculator, int choiceId) {
        calculator.findViewById(2131296970).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(choiceId).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
