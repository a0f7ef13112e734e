package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.comm.dto.food.Serving;

import app.database.EntryStore;
import app.ui.FoodAdapter;
import app.ui.MealSummaryDialog;
import app.insulin.PreferenceHelper;
import app.insulin.StatsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calculator's food tab on the local food database seeded at start-up: search, a meal of two
 * foods, a favourite and the recent foods.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorFoodTest {

    @Test
    public void searchBuildsMealThatFillsCalculator() throws Exception {
        freshDevice();
        FoodSources.launch();

        CalculatorActivity calculator = FoodSources.foodScreen();
        calculator.searchEdit.setText("Apple");
        search(calculator);
        assertEquals("Apple", calculator.foodResults.get(0).food.name);
        pick(calculator, 0, "150");
        calculator.searchEdit.setText("Banana");
        search(calculator);
        pick(calculator, 0, "100");

        // 150 g apple and 100 g banana: carbs 13.8 * 1.5 + 22.8, fat 0.2 * 1.5 + 0.3.
        assertEquals("43.5", calculator.carbsEdit.getText().toString());
        assertEquals("0.6", calculator.fatsEdit.getText().toString());
        assertEquals(2, calculator.selectedFoods.size());

        // The meal summary: the banana's delete button, tapped twice, takes its 22.8 g carbs and
        // 0.3 g fat out once.
        calculator.foodTotalsTitle.performClick();
        AlertDialog summaryDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = summaryDialog.findViewById(R.id.list_view);
        MealSummaryDialog summary = (MealSummaryDialog) ((FoodAdapter) rows.getAdapter()).host;
        assertEquals(43.5f, summary.carbs, 0.01f);
        View remove = rows.getAdapter().getView(1, null, rows).findViewById(R.id.row_delete);
        remove.performClick();
        remove.performClick();
        assertEquals(20.7f, summary.carbs, 0.01f);
        assertEquals(0.3f, summary.fat, 0.01f);
        summaryDialog.dismiss();

        // The star of the banana row makes it a favourite; the favourites filter then finds it.
        calculator.foodAdapter.getView(0, null, calculator.foodListView).findViewById(2131296495).performClick();
        search(calculator);
        calculator.searchEdit.setText("");
        calculator.descriptionToggle.performClick();
        search(calculator);
        assertEquals(1, calculator.foodResults.size());
        assertEquals("Banana", calculator.foodResults.get(0).food.name);

        // Saving the meal to the diary records both foods as recent.
        calculator.onOptionsItemSelected(new RoboMenuItem(2131296548));
        search(calculator);
        CalculatorActivity next = FoodSources.foodScreen();
        next.estimatesToggle.performClick();
        search(next);
        assertEquals(2, next.foodResults.size());
    }

    static void pick(CalculatorActivity calculator, int position, String amount) throws InterruptedException {
        chooseFood(calculator, position);
        chooseGrams();
        enterAmount(calculator, amount);
    }

    /** Taps the result at that position and waits. */
    static void chooseFood(CalculatorActivity calculator, int position) throws InterruptedException {
        calculator.foodListView.performItemClick(null, position, 0);
        search(calculator);
    }

    /** Taps the food's serving in grams in the servings dialog. */
    static void chooseGrams() {
        ListView servings = ShadowDialog.getLatestDialog().findViewById(2131296527);
        for (int i = 0; i < servings.getAdapter().getCount(); i++) {
            if ("g".equals(((Serving) servings.getAdapter().getItem(i)).serving)) {
                servings.getAdapter().getView(i, null, servings).performClick();
            }
        }
    }

    /** Types the amount into the amount dialog, taps OK and waits. */
    static void enterAmount(CalculatorActivity calculator, String amount) throws InterruptedException {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(picker).getView()).setText(amount);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        search(calculator);
    }

    /** A fresh device: what the app keeps in statics from an earlier test's application is dropped. */
    static void freshDevice() {
        StartApp.prepareDevice();
        PreferenceHelper.appContext = null;
        StatsEngine.instance = null;
        EntryStore.instance = null;
        BaseActivity.returnsResult = false;
    }

    static void search(CalculatorActivity calculator) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
