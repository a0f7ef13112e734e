package com.garrotix.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.garrotix.R;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import usda.UsdaServer;

/**
 * USDA chosen as the food screen's online source: a search lists the stand-in's matching foods and
 * a picked one fills the meal; no match and a refused request show the code's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorUsdaTest {

    @Test
    public void usdaSearchFillsMeal() throws Exception {
        UsdaServer usda = new UsdaServer(Paths.get("stubs/usda/foods.json"), "YOUR_USDA_API_KEY");
        System.setProperty("usda.url", usda.url());
        CalculatorActivity calculator = FoodSources.openFoodScreen("apple");
        FoodSources.choose(calculator, 2131296917);
        assertEquals(View.VISIBLE, calculator.usdaView.getVisibility());
        calculator.usdaView.label.performClick();
        CalculatorFoodTest.search(calculator);
        assertEquals(2, calculator.foodResults.size());
        assertEquals("Apples, raw, with skin", calculator.foodResults.get(0).food.name);
        assertEquals("Valley Orchards", calculator.foodResults.get(1).food.brand);

        // 150 g of raw apple: 13.81 g carbs per 100 g.
        CalculatorFoodTest.pick(calculator, 0, "150");
        assertEquals("20.7", calculator.carbsEdit.getText().toString());
        assertEquals(1, calculator.selectedFoods.size());

        calculator.searchEdit.setText("durian");
        CalculatorFoodTest.search(calculator);
        calculator.usdaView.label.performClick();
        CalculatorFoodTest.search(calculator);
        assertEquals(0, calculator.foodResults.size());
        assertEquals(calculator.getString(R.string.search_status_searching), calculator.emptyStateView.getText().toString());

        // Another key: the server refuses the search.
        usda.stop();
        System.setProperty("usda.url", new UsdaServer(Paths.get("stubs/usda/foods.json"), "OTHER_KEY").url());
        calculator.searchEdit.setText("apple");
        CalculatorFoodTest.search(calculator);
        calculator.usdaView.label.performClick();
        CalculatorFoodTest.search(calculator);
        assertEquals(1, calculator.foodResults.size());
        assertEquals(calculator.getString(R.string.food_load_error), calculator.foodResults.get(0).food.name);
    }
}
