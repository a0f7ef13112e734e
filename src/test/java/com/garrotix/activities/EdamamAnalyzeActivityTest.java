package com.garrotix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import api.ApiClient;
import api.DiarySync;
import com.garrotix.ImportWaits;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.fragments.FoodEdamamView;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.AppServer;

/**
 * The Edamam analysis opened from the calculator's food sources: a typed meal is analysed by the
 * app server stand-in, the plan's one analysis is spent and the result opens the food editor; the
 * next analysis is refused with the screen's own message.
 */
@RunWith(RobolectricTestRunner.class)
public class EdamamAnalyzeActivityTest {
    private AppServer server;
    private Intent opened;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void typedMealIsAnalysedUntilQuotaIsSpent() throws Exception {
        CalculatorFoodTest.freshDevice();
        Context app = RuntimeEnvironment.getApplication();
        server = AppServer.start();
        server.pointAppAt(app);
        FoodSources.launch();
        server.addPlan("{\"plan_id\":1,\"type\":\"free\",\"display\":true}", "[{\"plan_id\":1,\"feature\":\"EDAMAM\",\"quota\":1}]");
        new ApiClient(app).postJson("/user/profile/register", "{\"username\":\"anna\",\"password\":\"secret1\"}");
        new DiarySync(app).login("anna", "secret1", null, null);
        CalculatorActivity calculator = FoodSources.foodScreen();

        EdamamAnalyzeActivity screen = openAnalysis(calculator);
        assertEquals(screen.getString(2131886817, "1"), screen.hintText.getText().toString());
        screen.notesEdit.setText("1 cup rice\n2 eggs");
        screen.statusText.performClick();
        ImportWaits.settle(30);
        // 158 g rice and 100 g egg.
        String result = screen.resultView.getText().toString();
        assertTrue(result, result.contains("Energy:\u00a0360.4\u00a0kcal"));
        assertTrue(result, result.contains("Total carbs:\u00a045.7\u00a0"));
        assertEquals(screen.getString(2131886817, "0"), screen.hintText.getText().toString());

        // Done: the meal goes back to the calculator, which opens it in the food editor.
        screen.statusText.performClick();
        shadowOf(calculator).receiveResult(opened, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Intent editor = shadowOf(calculator).getNextStartedActivity();
        assertEquals(FoodEditActivity.class.getName(), editor.getComponent().getClassName());
        FoodDetails meal = new Gson().fromJson(editor.getStringExtra("EXTRA_FOOD_DETAILS"), FoodDetails.class);
        assertEquals(45.656f, meal.servings.get(0).total_carbs, 0.01f);

        EdamamAnalyzeActivity again = openAnalysis(calculator);
        again.notesEdit.setText("1 banana");
        again.statusText.performClick();
        ImportWaits.settle(30);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(2131887828), shadowOf(refused).getTitle().toString());
        assertEquals(again.getString(2131886818), shadowOf(refused).getMessage().toString());
    }

    /** The Edamam row's link in the calculator's food source dialog opens the analysis. */
    private EdamamAnalyzeActivity openAnalysis(CalculatorActivity calculator) throws InterruptedException {
        calculator.showSourcesDialog();
        ((FoodEdamamView) ShadowDialog.getLatestDialog().findViewById(2131296913)).linkView.performClick();
        opened = shadowOf(calculator).getNextStartedActivityForResult().intent;
        EdamamAnalyzeActivity screen = Robolectric.buildActivity(EdamamAnalyzeActivity.class, opened).setup().get();
        ImportWaits.settle(30);
        return screen;
    }
}
