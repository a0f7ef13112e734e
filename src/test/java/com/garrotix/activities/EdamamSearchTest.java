package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import api.ApiClient;
import api.DiarySync;
import com.garrotix.fragments.FoodEdamamView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.AppServer;

/**
 * The calculator's food search with Edamam chosen as the source: the app server stand-in finds
 * the matching foods, and a picked one's servings, loaded from it, fill the meal.
 */
@RunWith(RobolectricTestRunner.class)
public class EdamamSearchTest {
    private AppServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchFindsFoodWhoseServingFillsMeal() throws Exception {
        CalculatorFoodTest.freshDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        FoodSources.launch();
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\"}");
        new DiarySync(app).login("anna", "secret1", null, null);
        CalculatorActivity calculator = FoodSources.foodScreen();

        calculator.searchEdit.setText("rice");
        CalculatorFoodTest.search(calculator);
        calculator.showSourcesDialog();
        ((FoodEdamamView) ShadowDialog.getLatestDialog().findViewById(2131296913)).compactTopView.performClick();
        CalculatorFoodTest.search(calculator);
        assertEquals(1, calculator.foodResults.size());
        assertEquals("Rice, white, cooked", calculator.foodResults.get(0).food.name);

        // The rice's servings come from the stand-in; 150 g of it: 28.2 g carbs in each 100 g.
        CalculatorFoodTest.chooseFood(calculator, 0);
        CalculatorFoodTest.chooseGrams();
        CalculatorFoodTest.search(calculator);
        CalculatorFoodTest.enterAmount(calculator, "150");
        assertEquals("42.3", calculator.carbsEdit.getText().toString());
        assertFalse(server.requests("/food/get_all_edamam_servings_for_food").isEmpty());
    }
}
