package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.garrotix.R;

import fatsecret.FatSecretServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * FatSecret chosen as the food screen's online source: a search lists the stand-in's foods and
 * offers the account link, which stores the access token; a favourite round-trips; a picked food
 * fills the meal; no match and a token the server did not issue show the code's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorFatSecretTest {

    @Test
    public void fatSecretLinkFavouriteAndMeal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FatSecretServer fatSecret = new FatSecretServer(Paths.get("stubs/fatsecret/foods.json"));
        System.setProperty("fatsecret.url", fatSecret.url());
        CalculatorActivity calculator = FoodSources.openFoodScreen("apple");
        FoodSources.choose(calculator, 2131296915);
        searchFatSecret(calculator);
        assertEquals(2, calculator.foodResults.size());
        assertEquals("Apple", calculator.foodResults.get(0).food.name);
        assertEquals("Orchard Farm", calculator.foodResults.get(1).food.brand);

        // No account is linked yet: the screen offers the link, which asks for a request token.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CalculatorFoodTest.search(calculator);
        ShadowActivity.IntentForResult link = shadowOf(calculator).getNextStartedActivityForResult();
        assertEquals(7001, link.requestCode);
        FatSecretAuthenticationActivity auth = Robolectric.buildActivity(FatSecretAuthenticationActivity.class, link.intent).setup().get();
        // The user allows access on the FatSecret page and types in the verifier it shows.
        String page;
        try (InputStream in = new URL(shadowOf(auth.webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        auth.verifierField.setText(page.replaceAll("(?s).*<b id=\"verifier\">(\\d+)</b>.*", "$1"));
        ((ViewGroup) auth.verifierField.getParent()).getChildAt(1).performClick();
        for (int i = 0; i < 50 && !auth.isFinishing(); i++) CalculatorFoodTest.search(calculator);
        SharedPreferences linked = app.getSharedPreferences("com.garrotix.FatSecret", 0);
        String token = linked.getString("com.garrotix.FATSECRET_TOKEN", null);
        assertTrue(fatSecret.accessTokens.containsKey(token));
        assertEquals(fatSecret.accessTokens.get(token), linked.getString("com.garrotix.FATSECRET_SECRET", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_use_fatsecret", false));

        // The star makes the apple a favourite at FatSecret; the next search shows it, a second
        // star removes it.
        searchFatSecret(calculator);
        star(calculator, 0);
        assertEquals(Set.of("33691|"), fatSecret.favorites.get(token));
        searchFatSecret(calculator);
        assertTrue(calculator.foodResults.get(0).is_favorite);
        star(calculator, 0);
        assertEquals(Set.of(), fatSecret.favorites.get(token));

        // 150 g of apple: 13.81 g carbs per 100 g.
        CalculatorFoodTest.pick(calculator, 0, "150");
        assertEquals("20.7", calculator.carbsEdit.getText().toString());

        // A token the server never issued: the favourite and the search are refused.
        calculator.searchEdit.setText("apple");
        CalculatorFoodTest.search(calculator);
        searchFatSecret(calculator);
        linked.edit().putString("com.garrotix.FATSECRET_TOKEN", "not-issued").commit();
        star(calculator, 0);
        assertEquals("An unknown error occurred: 'please try again later'", ShadowToast.getTextOfLatestToast());
        searchFatSecret(calculator);
        assertEquals(1, calculator.foodResults.size());
        assertEquals(calculator.getString(R.string.food_load_error), calculator.foodResults.get(0).food.name);

        linked.edit().putString("com.garrotix.FATSECRET_TOKEN", token).commit();
        calculator.searchEdit.setText("durian");
        CalculatorFoodTest.search(calculator);
        searchFatSecret(calculator);
        assertEquals(0, calculator.foodResults.size());
        assertEquals(calculator.getString(R.string.search_status_searching), calculator.emptyStateView.getText().toString());
    }

    private static void searchFatSecret(CalculatorActivity calculator) throws InterruptedException {
        calculator.fatSecretView.secondButton.performClick();
        CalculatorFoodTest.search(calculator);
    }

    private static void star(CalculatorActivity calculator, int position) throws InterruptedException {
        calculator.foodAdapter.getView(position, null, calculator.foodListView).findViewById(2131296495).performClick();
        CalculatorFoodTest.search(calculator);
    }
}
