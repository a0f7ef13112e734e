package app.insulin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.garrotix.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bolus calculator's rules: the correction against the target and the insulin on board, the
 * exercise and sickness adjustments, and the dual-wave split of a meal.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsEngineTest {

    @Test
    public void correctionSubtractsInsulinOnBoardAboveTargetOnly() {
        // Target 6, sensitivity 2: 10 mmol/L asks for 2 U, less the 0.5 U on board.
        assertEquals(1.5f, StatsEngine.computeTrend(10f, 0f, 0f, new float[]{0.5f, 0f, 0f}, 2f, 6f, null), 0.001f);
        // More on board than the correction: only the correction insulin counts, capped at 0.
        assertEquals(0f, StatsEngine.computeTrend(10f, 0f, 0f, new float[]{3f, 0.5f, 0f}, 2f, 6f, null), 0.001f);
        // Below target the correction is negative, and correction insulin on board lowers it more.
        assertEquals(-1.5f, StatsEngine.computeTrend(4f, 0f, 0f, new float[]{1f, 0.5f, 0f}, 2f, 6f, null), 0.001f);
        // No glucose reading, no correction.
        assertEquals(0f, StatsEngine.computeTrend(0f, 0f, 0f, new float[]{0f, 0.5f, 0f}, 2f, 6f, null), 0.001f);
    }

    @Test
    public void adjustmentsAndDualWaveSplit() {
        StartApp.prepareDevice();
        PreferenceHelper.appContext = null;
        StatsEngine.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_glucose_target", "6")
                .putString("pref_carbohydrates_ratios", "10").putString("pref_insulin_sensitivities", "2").commit();
        PreferenceHelper.initialize(app, false);
        StatsEngine engine = StatsEngine.getInstance(app);
        float[] none = {0f, 0f, 0f};
        float[] data = new float[20];

        // 40 g at target: 4 U, 10 % off for exercise and 5 % on for sickness.
        assertEquals(3.8f, engine.computeCarbBolus(1L, 6f, 0f, 0f, 40f, none, 10f, 5f, data), 0.001f);
        assertEquals(-0.4f, data[15], 0.001f);

        // Mixed meal (share 0.68): 20 % moves from the normal to the extended part, over 4 h.
        engine.computeCarbDetails(1L, 6f, 0f, 0f, 60f, 25f, 20f, 20f, none, 0f, 0f, data);
        assertEquals(4.8f, data[3], 0.001f);
        assertEquals(3.36f, data[4], 0.001f);
        assertEquals(4f, data[5], 0.001f);
        // Carbs only: all normal, no extended part.
        engine.computeCarbDetails(1L, 6f, 0f, 0f, 60f, 0f, 0f, 20f, none, 0f, 0f, data);
        assertEquals(6f, data[3], 0.001f);
        assertEquals(0f, data[4], 0.001f);
        // Fat and protein only: all extended.
        engine.computeCarbDetails(1L, 6f, 0f, 0f, 0f, 25f, 20f, 20f, none, 0f, 0f, data);
        assertEquals(0f, data[3], 0.001f);
        assertEquals(2.8f, data[4], 0.001f);
    }
}
