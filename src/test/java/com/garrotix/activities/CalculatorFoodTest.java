package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garrotix.StartApp;
import com.garrotix.comm.dto.food.Serving;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calculator's food tab on the local food database seeded at start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorFoodTest {

    @Test
    public void searchBuildsMealThatFillsCalculator() throws Exception {
        StartApp.prepareDevice();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartApp.settle(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());

        Intent tile = new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class).putExtra("showFood", true);
        CalculatorActivity calculator = Robolectric.buildActivity(CalculatorActivity.class, tile).setup().get();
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
    }

    private static void pick(CalculatorActivity calculator, int position, String amount) throws InterruptedException {
        calculator.foodListView.performItemClick(null, position, 0);
        search(calculator);
        // The food's servings: the one in grams.
        ListView servings = ShadowDialog.getLatestDialog().findViewById(2131296527);
        for (int i = 0; i < servings.getAdapter().getCount(); i++) {
            if ("g".equals(((Serving) servings.getAdapter().getItem(i)).serving)) {
                servings.getAdapter().getView(i, null, servings).performClick();
            }
        }
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(picker).getView()).setText(amount);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        search(calculator);
    }

    static void search(CalculatorActivity calculator) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
