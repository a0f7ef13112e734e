package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.garrotix.R;
import com.garrotix.comm.dto.food.FoodDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * A custom food made in the food editor, opened from the calculator's food tab, is found by the
 * next search with its nutrients.
 */
@RunWith(RobolectricTestRunner.class)
public class FoodEditActivityTest {

    @Test
    public void savedFoodIsFoundBySearch() throws Exception {
        CalculatorFoodTest.freshDevice();
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class).putExtra("showFood", true);
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class, tile).setup().get();
        calculator.searchEdit.setText("Porridge");
        CalculatorFoodTest.search(calculator);
        assertEquals(0, calculator.foodResults.size());
        assertEquals(calculator.getString(R.string.search_status_searching), calculator.emptyStateView.getText().toString());

        calculator.portionWarningButton.performClick();
        Intent open = shadowOf(calculator).getNextStartedActivity();
        FoodEditActivity editor = Robolectric.buildActivity(FoodEditActivity.class, open).setup().get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_food_input));
        assertEquals(editor.getString(R.string.err_food_title_empty),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        editor.nameInput.setText("Porridge");
        editor.carbsInput.setText("30");
        editor.fatInput.setText("3");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_food_input));
        for (int i = 0; i < 30 && !editor.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(calculator).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        calculator.searchEdit.setText("Porrid");
        CalculatorFoodTest.search(calculator);
        FoodDetails found = calculator.foodResults.get(0);
        assertEquals("Porridge", found.food.name);
        assertEquals(30f, found.servings.get(0).total_carbs, 0.001f);
    }
}
