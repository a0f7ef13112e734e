package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrotix.R;

import bedca.BedcaServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BEDCA chosen as the food screen's online source: the XML query lists the stand-in's matching
 * BEDCA foods and a picked one fills the meal with its 100 g values; no match shows the code's
 * message.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorBedcaTest {

    @Test
    public void bedcaSearchFillsMeal() throws Exception {
        BedcaServer bedca = new BedcaServer(Paths.get("stubs/bedca/foods.xml"));
        System.setProperty("bedca.url", bedca.url() + "/bdpub/procquery.php");
        CalculatorActivity calculator = FoodSources.openFoodScreen("apple");
        FoodSources.choose(calculator, 2131296909);
        calculator.bedcaView.titleView.performClick();
        CalculatorFoodTest.search(calculator);
        // The juice is not a BEDCA food; the names come in order.
        assertEquals(2, calculator.foodResults.size());
        assertEquals("Apple, baked", calculator.foodResults.get(0).food.name);
        assertEquals("Apple, raw", calculator.foodResults.get(1).food.name);
        assertTrue(bedca.requests.size() >= 3);

        // 200 g of raw apple: 11.4 g carbs and 0.1 g fat per 100 g.
        // Its one serving, 100 g, goes straight to the amount.
        CalculatorFoodTest.chooseFood(calculator, 1);
        CalculatorFoodTest.enterAmount(calculator, "200");
        assertEquals("22.8", calculator.carbsEdit.getText().toString());
        assertEquals("0.2", calculator.fatsEdit.getText().toString());

        calculator.searchEdit.setText("durian");
        CalculatorFoodTest.search(calculator);
        calculator.bedcaView.titleView.performClick();
        CalculatorFoodTest.search(calculator);
        assertEquals(0, calculator.foodResults.size());
        assertEquals(calculator.getString(R.string.search_status_searching), calculator.emptyStateView.getText().toString());
    }
}
