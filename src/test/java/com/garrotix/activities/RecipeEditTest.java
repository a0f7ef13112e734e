package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garrotix.R;
import com.garrotix.StartApp;
import com.garrotix.comm.dto.food.FoodDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * A paid user saves the calculator's meal of two foods as a recipe in the food editor; the next
 * search finds it with the summed nutrients.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeEditTest {

    @Test
    public void savedRecipeIsFoundWithItsNutrients() throws Exception {
        CalculatorFoodTest.freshDevice();
        ReportTestData.setPaid(RuntimeEnvironment.getApplication());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartApp.settle(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class).putExtra("showFood", true);
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class, tile).setup().get();
        calculator.searchEdit.setText("Apple");
        CalculatorFoodTest.search(calculator);
        CalculatorFoodTest.pick(calculator, 0, "150");
        calculator.searchEdit.setText("Banana");
        CalculatorFoodTest.search(calculator);
        CalculatorFoodTest.pick(calculator, 0, "100");

        // The meal summary's "meal" button opens the editor with both foods as ingredients.
        calculator.foodTotalsTitle.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Intent open = shadowOf(calculator).getNextStartedActivity();
        FoodEditActivity editor = Robolectric.buildActivity(FoodEditActivity.class, open).setup().get();
        assertEquals(2, editor.ingredients.size());
        editor.nameInput.setText("Fruit bowl");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_food_input));
        for (int i = 0; i < 30 && !editor.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(calculator).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        CalculatorActivity next = Robolectric.buildActivity(CalculatorActivity.class, tile).setup().get();
        next.searchEdit.setText("Fruit");
        CalculatorFoodTest.search(next);
        FoodDetails found = next.foodResults.get(0);
        assertEquals("Fruit bowl", found.food.name);
        // 150 g apple and 100 g banana: carbs 13.8 * 1.5 + 22.8.
        assertEquals(43.5f, found.servings.get(0).total_carbs, 0.01f);
    }
}
