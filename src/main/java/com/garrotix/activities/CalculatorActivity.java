/*
 * Runs the food search and bolus calculator screen. The user picks foods or types glucose, carbs,
 * proteins, fats and calories, and each change flows through updateTotals into calculateInsulin.
 * That method asks StatsEngine for a single or dual-wave dose, renders it with buildResultTexts
 * and raises a size warning when needed. Picked ingredients live in selectedFoods with their sums
 * in foodTotals, and both survive recreation through an IngredientSnapshot. The pendingUpdates
 * counter is raised while code fills fields, so calculateInsulin stays idle until every field is
 * set. onCreate binds the views and registers the trend arrows before onResume uses them, and
 * launchLogEntry hands the results to LogEntryActivity and closes the screen.
 */
package com.garrotix.activities;

import androidx.core.content.ContextCompat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ApiClient;

import app.insulin.TimeSegments;
import app.insulin.StatsEngine;
import app.insulin.PreferenceHelper;
import app.insulin.BasalRateUtils;

import app.core.support.ActionHandler;

import app.listeners.MealAddDialogCallback;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;
import com.garrotix.comm.dto.food.Food;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodFilter;
import com.garrotix.comm.dto.food.Ingredient;
import com.garrotix.comm.dto.food.IngredientDetails;
import com.garrotix.comm.dto.food.Serving;
import com.garrotix.fragments.ChoiceButton;
import com.garrotix.fragments.DataInputFragment;
import com.garrotix.fragments.DataInputSpinnerFragment;
import com.garrotix.fragments.FoodBEDCAView;
import com.garrotix.fragments.FoodEdamamView;
import com.garrotix.fragments.FoodFatsecretView;
import com.garrotix.fragments.FoodUSDAView;
import com.garrotix.fragments.ImageButton;
import com.galrivik.barcodereader.BarcodeCaptureActivity;

import app.prefs.TaggedHolder;

import app.database.BedcaSearch;
import app.database.EntryStore;
import app.database.LogEntry;
import app.database.EdamamFoodSearch;
import app.database.FatSecretFoodProvider;
import app.database.FoodSource;
import api.DiarySync;
import data.GlucoseEntry;
import app.database.UsdaFoodSearch;

import app.ui.ClickDispatcher;
import app.ui.FoodSourceClickListener;
import app.ui.InfoDialog;
import dialogs.ResultClickListener;
import app.ui.ToggleListener;
import app.ui.FoodSourceDialog;
import app.ui.TimeSpanController;

import api.ApiException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import app.callback.CallbackDispatcher;

import loaders.ServingLoadTask;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

import pickers.ServingPicker;

import app.listeners.BarcodeLookupTask;
import com.garrotix.activities.BaseActivity;
import app.listeners.CalculatorClickListener;
import app.listeners.CalculatorDialogCallback;
import app.listeners.FoodSearchTask;
import app.listeners.LogEntryExtras;
import app.listeners.AdapterItemClickListener;
import app.listeners.FoodListAdapter;
import app.listeners.CalculatorTextWatcher;
import app.listeners.KeyboardLayoutListener;
import app.listeners.CalculatorChoiceClickListener;
import screens.TransitionEndCallback;

import app.veldaria.CgmPacketProcessor;

import app.billing.tasks.MultiTypeHolder;
import app.billing.tasks.ProfileTaskRunner;
import app.billing.tasks.MultiPurposeHolder;
import app.billing.tasks.ActionRunner;

import app.ui.callbacks.CallbackRunner;

import app.task.TaskRunner;

import app.ui2.AnalyticsUtils;
import app.ui2.UiHelper;
import app.ui2.AppUtils;

/**
 * Overrides hooks of BaseActivity: sync results, received glucose values and keyboard changes. The
 * static BaseActivity.returnsResult flag it sets and reads is shared by every instance, not held
 * per screen.
 */
public class CalculatorActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;
    public DataInputFragment fatsInput;
    public DataInputSpinnerFragment exerciseTimingSpinner;
    public DataInputSpinnerFragment exerciseIntensitySpinner;
    public LinearLayout warningLayout;
    public DataInputFragment caloriesInput;
    public DataInputSpinnerFragment exerciseLengthSpinner;
    public TextView warningText;
    public DataInputFragment exerciseAdjustmentInput;
    public CheckBox warningSoundCheck;
    public DataInputFragment sicknessAdjustmentInput;
    public ChoiceButton warningTitle;
    public TextView exerciseIntensityHint;
    public LinearLayout foodWarningLayout;
    public DataInputFragment percentageBolusInput;
    public TextView adjustmentHelpButton;
    public TextView foodWarningText;
    public DataInputSpinnerFragment bolusDelaySpinner;
    public ImageView timestampToggle;
    public CheckBox foodWarningSoundCheck;
    public DataInputSpinnerFragment maxSplitsSpinner;
    public ImageView descriptionToggle;
    public ChoiceButton foodWarningTitle;
    public TextView bolusDetailsText;
    public EditText glucoseEdit;
    public EditText carbsEdit;
    public EditText fatsEdit;
    public View resultExtrasLayout;
    /**
     * Square part, in units, from the last dual-wave calculation; set to zero after a single-wave
     * one. launchLogEntry sends it only for pump therapy.
     */
    public float extendedBolus;
    public EditText proteinsEdit;
    /**
     * Duration taken from calculationData[5] and truncated to whole hours; launchLogEntry
     * multiplies it by 60 to find the matching entry in a list of minute values.
     */
    public int extendedBolusHours;
    public TextView urlButton;
    public EditText caloriesEdit;
    public View foodLayout;
    public View sourcesLayout;
    public View emptyResultsLayout;
    public EditText percentageBolusEdit;
    public TextView itemsFoundHeader;
    public EditText searchEdit;
    public TextView foodBolusDetailsText;
    public View resultHeaderLayout;
    public TextView bolusHint;
    public ChoiceButton bolusTitle;
    public View voiceHolder;
    public ChoiceButton calculatorTotalsTitle;
    public ChoiceButton portionWarningButton;
    public ChoiceButton foodTotalsTitle;
    public ListView foodListView;
    public ChoiceButton foodBolusTitle;
    public FoodListAdapter foodAdapter;
    public KeyboardLayoutListener keyboardListener;
    public ViewGroup screenArea;
    public ImageButton portionPickerButton;
    public View totalsLayout;
    public FoodEdamamView edamamView;
    public View clearDataActionView;
    public View carbsLayout;
    public FoodFatsecretView fatSecretView;
    public View dualWaveLayout;
    public FoodUSDAView usdaView;
    public ChoiceButton dualWaveButton;
    public FoodBEDCAView bedcaView;
    public View exerciseLayout;
    public ChoiceButton exerciseButton;
    public View sicknessLayout;
    public ProfileTaskRunner edamamSource;
    public ChoiceButton sicknessButton;
    public MultiPurposeHolder fatSecretSource;
    public ActionRunner usdaSource;
    public MultiTypeHolder bedcaSource;
    public ImageView caloriesToggle;
    public ImageView estimatesToggle;
    public ImageView infoCloseButton;
    public TextView profileWarningText;
    public TextView warningListTitle;
    public ImageView fendariaButton;
    public LinearLayout adjustmentsLayout;
    public DataInputFragment glucoseInput;
    public ImageView nightscoutButton;
    public DataInputFragment carbsInput;
    public ChoiceButton cgmArrowSelection;
    public DataInputFragment proteinsInput;
    /**
     * Ingredients picked in this session, in the order they were added. They are saved with
     * foodTotals in an IngredientSnapshot and emptied by the clear-data menu item.
     */
    public final ArrayList<IngredientDetails> selectedFoods = new ArrayList<>();
    /**
     * Rows backing foodAdapter. After the food editor returns, onActivityResult adds, replaces or
     * removes entries here, matching on food.input_id.
     */
    public final ArrayList<FoodDetails> foodResults = new ArrayList<>();
    /**
     * Active insulin slots from StatsEngine.queryActiveInsulin. Each starts at -1, so until a
     * query runs iob[0] + iob[1] is -2 and buildResultTexts leaves out the active insulin line.
     */
    public float[] iob = {-1.0F, -1.0F, -1.0F};
    /**
     * Totals shown in the nutrient fields; updateTotals adds deltas to them and floors each at
     * zero.
     */
    public float totalCarbs = 0.0F;
    public float totalProteins = 0.0F;
    public float totalFats = 0.0F;
    public float totalCalories = 0.0F;
    /**
     * Sums over the selected foods, in the order calories, fat, carbs, proteins, as addTotals
     * fills them. Snapshots and the clear-data action replace the whole array rather than editing
     * it.
     */
    public float[] foodTotals = {0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * Output array that StatsEngine fills. showCalculationDetails reads slots 0 to 19 from it, for
     * example slot 0 as the carb ratio and slots 3 and 4 as the normal and square bolus.
     */
    public final float[] calculationData = new float[20];
    /**
     * Plan for giving a square bolus as timed parts. It is built only for dual wave without pump
     * therapy, and it is null in every other case.
     */
    public TimeSegments bolusSplit = null;
    public float totalBolus = 0.0F;
    public float normalBolus = 0.0F;
    /**
     * Percentage that shifts insulin between the normal and square parts. onResume loads it from
     * CALCULATOR_NBSBCORRECTION, and the details page shows it divided by 100, so 20 appears as
     * 0.20.
     */
    public float nbsbCorrection = 0.0F;
    /**
     * Nesting counter: adjustPendingUpdates(false) raises it and adjustPendingUpdates(true) lowers
     * it. calculateInsulin does nothing while it is above zero.
     */
    public int pendingUpdates = 0;
    public final LogEntryExtras entryData = new LogEntryExtras();
    public int selectedSourceCode = 0;
    public FoodSource activeSource = null;
    /**
     * Source name put into the progress dialog title for outside searches; the barcode result path
     * changes it to the scanned source.
     */
    public String sourceName = "USDA";
    public boolean showTimestamp = false;
    public boolean showDescription = false;
    public boolean showCalories = false;
    public boolean showEstimates = false;
    public boolean showFood = true;
    public boolean showCalculator = false;
    /**
     * Notes as they stood at the last onResume, always beginning with the bullet label prefix.
     * ingredientNotes rebuilds calculationNotes from this text.
     */
    public String previousNotes = "";
    public boolean keyboardShown = false;
    public boolean initialSearchDone = false;
    /**
     * Reset to 9 before each search. 9 is also the code the barcode path uses to look up all
     * sources at once.
     */
    public int searchSource = 9;
    /**
     * View ids of all eight trend-arrow images; onCreate registers each one in cgmArrowViewMap
     * under its id.
     */
    public final int[] arrowIds = {2131297011, 2131297010, 2131297008, 2131297009, 2131297016, 2131297015, 2131297017,
            2131297018};
    /**
     * One row per choice in cgmArrowSelection, listing the arrow view id placed at each of the six
     * positions; 0 leaves a position empty. Row 0 is empty, matching selection 0, which hides the
     * arrows. Every other row has six entries, one per slot of activeArrows.
     */
    public final int[][] arrowLayouts = {new int[0], {0, 2131297008, 2131297009, 2131297016, 2131297015, 0},
            {0, 2131297008, 2131297009, 2131297016, 2131297015, 0},
            {2131297010, 2131297008, 2131297009, 2131297016, 2131297015, 2131297017},
            {2131297010, 2131297008, 2131297009, 2131297016, 2131297015, 2131297017},
            {2131297010, 2131297008, 2131297009, 2131297016, 2131297015, 2131297017},
            {2131297011, 2131297010, 2131297008, 2131297015, 2131297017, 2131297018},
            {2131297011, 2131297010, 2131297008, 2131297015, 2131297017, 2131297018},
            {2131297011, 2131297010, 2131297008, 2131297015, 2131297017, 2131297018},
            {0, 2131297010, 2131297008, 2131297015, 2131297017, 0},
            {0, 2131297010, 2131297008, 2131297015, 2131297017, 0},
            {0, 2131297010, 2131297008, 2131297015, 2131297017, 0},
            {0, 2131297008, 2131297009, 2131297016, 2131297015, 0}};
    /**
     * Glucose trend for each position, paired by index with trendCorrections. Position 0 carries
     * the largest fall and position 5 the largest rise.
     */
    public final float[] trendValues = {-5.0F, -3.3F, -1.8F, 1.8F, 3.3F, 5.0F};
    public final float[] trendCorrections = {-2.0F, -1.5F, -1.0F, 1.0F, 1.5F, 2.0F};
    /**
     * The arrow view at each of the six positions for the current CGM choice, or null for an empty
     * position. The index of the activated view picks the trend values.
     */
    public final ImageView[] activeArrows = new ImageView[6];
    public final HashMap<Integer, ImageView> cgmArrowViewMap = new HashMap<>();
    public boolean forceDualWave = false;
    public boolean autoTransitionActive = false;
    /**
     * Whether a warning is on screen. calculateInsulin compares it with the new state so the
     * transition and tone run only when something changes.
     */
    public boolean warningShown = false;
    public int lastWarningLevel = 0;
    /**
     * Count, mean and sample standard deviation of meal boluses over the past week. onResume fills
     * them, and calculateInsulin uses them for its personal bolus ceiling.
     */
    public int recentBolusCount = 0;
    public float averageBolus = 0.0F;
    public float bolusDeviation = 0.0F;
    public boolean calculatorEnabled = false;
    /**
     * Set at the end of the first onResume, so the latest glucose reading is filled in only on the
     * first resume.
     */
    public boolean resumedOnce = false;
    /**
     * Exercise and sickness lines from the last buildResultTexts call; launchLogEntry appends them
     * to the notes.
     */
    public String adjustmentNotes = "";
    public boolean transitionRunning = false;
    /**
     * Volatile, because the delayed search task may read it outside the thread that writes it.
     */
    public volatile long lastSearchTime = 0L;
    public final FoodFilter foodFilter = new FoodFilter();
    /**
     * Bolus summary built for the notes. buildResultTexts clears it, and ingredientNotes sets it
     * only when a bolus is shown.
     */
    public String calculationNotes = "";

    /**
     * Opens an info dialog that explains the last calculation. The inputs are packed into a Bundle
     * and read back, so the page is built from one fixed set of values. A raw HTML template,
     * chosen by dual-wave mode, has its tokens replaced with labels, numbers and formulas, and the
     * result is loaded into the dialog's WebView. If the dialog already carries html, only the
     * redraw and the text scale run.
     */
    public static void showCalculationDetails(CalculatorActivity activity) {
        String glucoseText = activity.glucoseEdit.getText().toString();
        // An empty glucose field is parsed as "0", which the page later shows as N/A.
        float glucoseValue = AppUtils.parseLocalizedFloat(glucoseText.isEmpty() ? "0" : glucoseText);
        Bundle bundle = new Bundle();
        // Dual wave counts as on when the intent forced it or when the dual-wave preference is
        // set.
        bundle.putBoolean("isExtended", activity.forceDualWave || PreferenceHelper.prefs.getBoolean("pref_calc_dualwave", false));
        bundle.putFloatArray("calculation_data", activity.calculationData);
        bundle.putFloat("calculation_glucose", glucoseValue);
        bundle.putFloat("calculation_carbs", activity.totalCarbs);
        bundle.putFloat("calculation_proteins", activity.totalProteins);
        bundle.putFloat("calculation_fats", activity.totalFats);
        bundle.putFloat("calculation_NBSBcorrection", activity.nbsbCorrection);
        // The exercise value is sent negated, so an input of 20 becomes -20; it is 0 when the
        // exercise button is not activated.
        bundle.putInt("exerciseAdjustment",
                -(activity.exerciseButton.isActivated()
                        ? AppUtils.parseIntLenient(((EditText) activity.exerciseAdjustmentInput.getInputView()).getText().toString())
                        : 0));
        // The sickness value keeps its sign, and it is 0 when the sickness button is not
        // activated.
        bundle.putInt("sicknessAdjustment",
                activity.sicknessButton.isActivated()
                        ? AppUtils.parseIntLenient(((EditText) activity.sicknessAdjustmentInput.getInputView()).getText().toString())
                        : 0);
        InfoDialog dialog = new InfoDialog(activity, 2131492911, activity.getString(2131886884));
        View content = dialog.contentView;
        dialog.rootView = content.findViewById(2131296451);
        dialog.webView = (WebView) content.findViewById(2131296452);
        dialog.webView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
        // When html is already set, the template work below is skipped and the existing page is
        // only redrawn.
        if (dialog.html != null) {
            dialog.webView.invalidate();
            UiHelper.applyTextScale(dialog.rootView, PreferenceHelper.getFontScale());
        } else {
            float target = PreferenceHelper.getTargetGlucose();
            String targetText = AppUtils.formatFloat(target, true, 1);
            boolean isExtended = bundle.getBoolean("isExtended", false);
            float glucose = bundle.getFloat("calculation_glucose", 0.0F);
            float carbs = bundle.getFloat("calculation_carbs", 0.0F);
            float proteins = bundle.getFloat("calculation_proteins", 0.0F);
            float fats = bundle.getFloat("calculation_fats", 0.0F);
            int exerciseAdjustment = bundle.getInt("exerciseAdjustment", 0);
            int sicknessAdjustment = bundle.getInt("sicknessAdjustment", 0);
            float nbsbCorrection = bundle.getFloat("calculation_NBSBcorrection", 0.0F);
            float[] data = bundle.getFloatArray("calculation_data");
            // Slots 10 to 13 hold total, carb and correction active insulin and the raw
            // correction; slot 18 holds remaining extended insulin.
            float iobTotal = data[10];
            float iobCarbs = data[11];
            float iobCorrection = data[12];
            float correction = data[13];
            float remainingExtended = data[18];
            String iobText = AppUtils.formatFloat(iobTotal, true, 2);
            String remainingText = AppUtils.formatFloat(remainingExtended, true, 2);
            String iobCarbsText = AppUtils.formatFloat(iobCarbs, true, 2);
            String iobCorrectionText = AppUtils.formatFloat(iobCorrection, true, 2);
            String correctionText = AppUtils.formatFloat(correction, true, 2);
            String normalBolusText = AppUtils.formatFloat(data[3], true, 2);
            // Unit label with a leading space, appended to every insulin amount on the page.
            String unit = " " + activity.getString(2131887073);
            String remainingPart;
            // The remaining extended insulin is shown only when nonzero, as an added term after
            // the carb active insulin.
            if (remainingExtended == 0.0F) {
                remainingPart = "";
            } else {
                remainingPart = " + " + InfoDialog.wrapInSub("remaining ext. insulin", remainingText + unit);
            }
            String remainingNote = remainingExtended == 0.0F ? "" : " (remaining ext. insulin included!)";
            // The dual-wave template has the normal and square formulas; the other has the single
            // bolus layout.
            byte[] template = AppUtils.readRawResource(activity, isExtended ? 2131820548 : 2131820549);
            StringBuilder builder = new StringBuilder(new String(template));
            // Theme colors are added to the page before any token is replaced.
            UiHelper.appendThemeColors(activity, builder);
            // Labels and definitions are filled first; the numeric tokens follow after the font
            // size values.
            AppUtils.replaceTokens(builder, "dCU", AppUtils.toHtml(activity.getString(2131886474)), true);
            AppUtils.replaceTokens(builder, "dFPU", AppUtils.toHtml(activity.getString(2131886477)), true);
            AppUtils.replaceTokens(builder, "dCU_perc", AppUtils.toHtml(activity.getString(2131886475)), true);
            AppUtils.replaceTokens(builder, "dIOB", "IOB", true);
            AppUtils.replaceTokens(builder, "dIOBcarb", "IOBcarb", true);
            AppUtils.replaceTokens(builder, "dIOBcorr", "IOBcorr", true);
            AppUtils.replaceTokens(builder, "IOBDef", AppUtils.toHtml(activity.getString(2131886471)), false);
            AppUtils.replaceTokens(builder, "IOBcarbDef", AppUtils.toHtml(activity.getString(2131886469)), false);
            AppUtils.replaceTokens(builder, "IOBcorrDef", AppUtils.toHtml(activity.getString(2131886470)), false);
            AppUtils.replaceTokens(builder, "dRatio", AppUtils.toHtml(activity.getString(2131886479)), true);
            AppUtils.replaceTokens(builder, "dSensitivity", AppUtils.toHtml(activity.getString(2131886480)), true);
            AppUtils.replaceTokens(builder, "dTarget", AppUtils.toHtml(activity.getString(2131886481)), true);
            AppUtils.replaceTokens(builder, "dGlucose", AppUtils.toHtml(activity.getString(2131886478)), true);
            AppUtils.replaceTokens(builder, "dCarbohydrates", AppUtils.toHtml(activity.getString(2131886476)), true);
            AppUtils.replaceTokens(builder, "dProteins", AppUtils.toHtml(activity.getString(2131887154)), true);
            AppUtils.replaceTokens(builder, "dFats", AppUtils.toHtml(activity.getString(2131887152)), true);
            AppUtils.replaceTokens(builder, "dNormalBolus", AppUtils.toHtml(activity.getString(2131886393)), true);
            AppUtils.replaceTokens(builder, "dSquareBolus", AppUtils.toHtml(activity.getString(2131886394)), true);
            AppUtils.replaceTokens(builder, "dTotalBolus", AppUtils.toHtml(activity.getString(2131888081)), true);
            AppUtils.replaceTokens(builder, "dCorrection", AppUtils.toHtml(activity.getString(2131887149)), true);
            AppUtils.replaceTokens(builder, "dExerciseAdjustment", AppUtils.toHtml(activity.getString(2131886485)), true);
            AppUtils.replaceTokens(builder, "dSicknessAdjustment", AppUtils.toHtml(activity.getString(2131886500)), true);
            AppUtils.replaceTokens(builder, "descriptionText",
                    AppUtils.toHtml(activity.getString(2131886482, PreferenceHelper.getBolusTypeNames(activity)[3])), true);
            AppUtils.replaceTokens(builder, "algorithmCaption", AppUtils.toHtml(activity.getString(2131886472)), true);
            AppUtils.replaceTokens(builder, "inputCaption", AppUtils.toHtml(activity.getString(2131886483)), true);
            AppUtils.replaceTokens(builder, "calculationCaption", AppUtils.toHtml(activity.getString(2131886473)), true);
            // Body text size equals the resource integer times the font scale, truncated. For
            // example, 14 at scale 1.2 gives 16.8, written as 16.
            float textSize = activity.getResources().getInteger(2131361872);
            AppUtils.replaceTokens(builder, "fsTEXT", "" + (int) (PreferenceHelper.getFontScale() * textSize), true);
            AppUtils.replaceTokens(builder, "sLABEL", "" + activity.getResources().getInteger(2131361874), true);
            // The total active insulin carries a note when remaining extended insulin is included
            // in it.
            AppUtils.replaceTokens(builder, "IOB", iobText + unit + remainingNote, true);
            AppUtils.replaceTokens(builder, "IOBcarb", iobCarbsText + unit + remainingPart, true);
            AppUtils.replaceTokens(builder, "IOBcorr", iobCorrectionText + unit, true);
            AppUtils.replaceTokens(builder, "ratio", AppUtils.formatFloat(data[0], true, 2), true);
            AppUtils.replaceTokens(builder, "sensitivity",
                    AppUtils.formatFloat(data[1], true, 2) + " " + PreferenceHelper.getGlucoseUnit(), true);
            AppUtils.replaceTokens(builder, "glucoseTarget", targetText + " " + PreferenceHelper.getGlucoseUnit(), true);
            String glucoseDisplay;
            // A glucose of 0 means none was entered.
            if (glucose == 0.0F) {
                glucoseDisplay = "N/A";
            } else {
                glucoseDisplay = glucose + " " + PreferenceHelper.getGlucoseUnit();
            }
            AppUtils.replaceTokens(builder, "glucose", glucoseDisplay, true);
            AppUtils.replaceTokens(builder, "totalCarbs", "" + carbs, true);
            AppUtils.replaceTokens(builder, "totalProteins", "" + proteins, true);
            AppUtils.replaceTokens(builder, "totalFats", "" + fats, true);
            AppUtils.replaceTokens(builder, "exerciseAdjustment", AppUtils.formatIntPadded(exerciseAdjustment, 1), true);
            AppUtils.replaceTokens(builder, "sicknessAdjustment", AppUtils.formatIntPadded(sicknessAdjustment, 1), true);
            // Insulin for carbs alone, shown as carbs divided by the ratio; 60 g at a ratio of 10
            // gives 6.00.
            AppUtils.replaceTokens(builder, "totalInsulin", AppUtils.formatFloat(carbs / data[0], true, 2), true);
            String sign;
            // The sign comes from the signed correction insulin in slot 2, and the magnitude is
            // printed separately after it.
            if (data[2] < 0.0F) {
                sign = " - ";
            } else {
                sign = " + ";
            }
            AppUtils.replaceTokens(builder, "sign", sign, true);
            String correctionInsulin = AppUtils.formatFloat(Math.abs(data[2]), true, 2);
            AppUtils.replaceTokens(builder, "correctionInsulin", correctionInsulin, true);
            // The result is the normal plus square bolus from slots 3 and 4.
            AppUtils.replaceTokens(builder, "result", AppUtils.formatFloat(data[3] + data[4], true, 2) + unit, true);
            // -0.0F compares equal to 0.0F, so these two checks turn a negative zero into a
            // positive one.
            float trendCorrection = data[17];
            if (trendCorrection == 0.0F) {
                trendCorrection = 0.0F;
            }
            float trendGlucose = data[19];
            if (trendGlucose == 0.0F) {
                trendGlucose = 0.0F;
            }
            String trendCorrectionText;
            String trendGlucoseText;
            // Trend terms appear only when the trend correction is nonzero; the trend glucose text
            // is tied to that same test.
            if (trendCorrection != 0.0F) {
                trendCorrectionText = (trendCorrection < 0.0F ? " - " : " + ")
                        + InfoDialog.wrapInSub("trendCorr", AppUtils.formatFloat(Math.abs(trendCorrection), true, 2))
                        + "&nbsp;";
                trendGlucoseText = (trendGlucose < 0.0F ? " - " : " + ")
                        + InfoDialog.wrapInSub("trendGluc", AppUtils.formatFloat(Math.abs(trendGlucose), true, 2))
                        + "&nbsp;";
            } else {
                trendGlucoseText = "";
                trendCorrectionText = "";
            }
            String correctionDetails;
            // Three cases. No glucose gives zero correction. Glucose plus trend above target uses
            // the full correction minus active insulin. Anything else uses min(0, correction minus
            // correction active insulin). For example, 8.0 with trend +1.8 against target 6.0
            // gives 9.8, which is above target.
            if (glucose == 0.0F) {
                correctionDetails = "No glucose</br>&nbsp;&nbsp;&rarr; correction = 0";
            } else if (glucose + trendGlucose > target) {
                String aboveTarget = InfoDialog.wrapInSub("glucose", "" + glucose) + trendGlucoseText + " &gt; "
                        + InfoDialog.wrapInSub("target", "" + target) + "<br/>&nbsp;&nbsp;&rarr; correction = "
                        + InfoDialog.wrapInSub("correction", "" + correctionText)
                        + (trendCorrection == 0.0F ? "" : trendCorrectionText) + " - "
                        + InfoDialog.wrapInSub("IOB", "" + iobText);
                // If correction plus trend minus total active insulin is at least zero, the line
                // ends there. Otherwise a second line explains the min form; for example,
                // correction 1.0 with 1.5 active insulin gives -0.5.
                correctionDetails = correction + trendCorrection - iobTotal >= 0.0F
                        ? aboveTarget + " = " + sign + correctionInsulin
                        : aboveTarget + "<br/>" + InfoDialog.wrapInSub("correction", "" + correctionText)
                        + (trendCorrection == 0.0F ? "" : trendCorrectionText) + " - "
                        + InfoDialog.wrapInSub("IOB", "" + iobText)
                        + " < 0<br/>&nbsp;&nbsp;&rarr; correction = min(0, "
                        + InfoDialog.wrapInSub("correction", "" + correctionText)
                        + (trendCorrection == 0.0F ? "" : trendCorrectionText) + " - "
                        + InfoDialog.wrapInSub("IOBcorr", "" + iobCorrectionText) + ") = " + sign + correctionInsulin;
            } else {
                correctionDetails = InfoDialog.wrapInSub("glucose", "" + glucose) + trendGlucoseText + " &le; "
                        + InfoDialog.wrapInSub("target", "" + target)
                        + "</br>&nbsp;&nbsp;&rarr; correction = min(0, "
                        + InfoDialog.wrapInSub("correction", "" + correctionText)
                        + (trendCorrection == 0.0F ? "" : trendCorrectionText) + " - "
                        + InfoDialog.wrapInSub("IOBcorr", "" + iobCorrectionText) + ") = " + sign + correctionInsulin;
            }
            AppUtils.replaceTokens(builder, "CorrectionDetails", correctionDetails, false);
            // The exercise active insulin is printed with its sign flipped, so a positive slot-14
            // value is shown as a subtraction.
            float exerciseIob = data[14];
            String adjustmentDetails;
            if (exerciseIob != 0.0F) {
                adjustmentDetails = (-exerciseIob < 0.0F ? " - " : " + ")
                        + InfoDialog.wrapInSub("exerciseIOB", AppUtils.formatFloat(Math.abs(data[14]), true, 2))
                        + "&nbsp;";
            } else {
                adjustmentDetails = "";
            }
            float exerciseValue = data[15];
            if (exerciseValue != 0.0F) {
                adjustmentDetails = adjustmentDetails + (exerciseValue < 0.0F ? " - " : " + ")
                        + InfoDialog.wrapInSub("exercise", AppUtils.formatFloat(Math.abs(data[15]), true, 2))
                        + "&nbsp;";
            }
            float sicknessValue = data[16];
            AppUtils.replaceTokens(builder, "adjustmentDetails",
                    sicknessValue != 0.0F
                            ? adjustmentDetails + (sicknessValue < 0.0F ? " - " : " + ")
                            + InfoDialog.wrapInSub("sickness", AppUtils.formatFloat(Math.abs(data[16]), true, 2))
                            + "&nbsp;"
                            : adjustmentDetails, false);
            // Carbs matching a negative normal bolus; -0.5 U at a ratio of 10 gives 5 g after
            // rounding.
            float carbsForBolus = Math.abs(data[3]) * data[0];
            String bolusFormula = InfoDialog.wrapInSub("bolus", AppUtils.formatFloat(Math.abs(data[3]), true, 2)) + " * "
                    + InfoDialog.wrapInSub("ratio", AppUtils.formatFloat(data[0], true, 1));
            float normalBolusValue = data[3];
            // The carb suggestion appears only when the normal bolus is negative, with one message
            // below target and another at or above target.
            AppUtils.replaceTokens(builder, "CarbCorrectionDetails",
                    normalBolusValue < 0.0F && glucose < target
                            ? AppUtils.toHtml(activity.getString(2131886517, normalBolusText, "" + Math.round(carbsForBolus),
                            targetText, PreferenceHelper.getGlucoseUnit(), "<br/>&rarr;", bolusFormula)) + "<br/><br/>"
                            : normalBolusValue < 0.0F && glucose >= target
                            ? AppUtils.toHtml(activity.getString(2131886515, normalBolusText, "" + Math.round(carbsForBolus),
                            "<br/>&rarr;", bolusFormula)) + "<br/><br/>"
                            : "", false);
            float carbUnits = data[6];
            float fatProteinUnits = data[7];
            float carbShare = data[8];
            String carbUnitsText = AppUtils.formatFloat(carbUnits, true, 2);
            String fatProteinUnitsText = AppUtils.formatFloat(fatProteinUnits, true, 2);
            String carbShareText = AppUtils.formatFloat(carbShare, true, 2);
            // The correction percentage is shown as a fraction; 20 becomes 0.20.
            String correctionFactorText = AppUtils.formatFloat(nbsbCorrection / 100.0F, true, 2);
            // Insulin per ten grams, equal to 10 divided by the ratio; a ratio of 12.5 gives 0.80.
            String insulinFactorText = AppUtils.formatFloat(10.0F / data[0], true, 2);
            String normalText = AppUtils.formatFloat(data[9], true, 2);
            String normalCorrectionText = AppUtils.formatFloat(data[3], true, 2);
            String squareText = AppUtils.formatFloat(data[4], true, 2);
            AppUtils.replaceTokens(builder, "NBCorr", normalCorrectionText, true);
            AppUtils.replaceTokens(builder, "CU", carbUnitsText, true);
            AppUtils.replaceTokens(builder, "FPU", fatProteinUnitsText, true);
            AppUtils.replaceTokens(builder, "CU_perc", carbShareText, true);
            AppUtils.replaceTokens(builder, "IRFactor", insulinFactorText, true);
            AppUtils.replaceTokens(builder, "NB/SB_correction", correctionFactorText, true);
            AppUtils.replaceTokens(builder, "NB", normalText, true);
            AppUtils.replaceTokens(builder, "SB", squareText, true);
            String carbShareLabel = InfoDialog.wrapInSub(activity.getString(2131886475), carbShareText);
            String carbUnitsLabel = InfoDialog.wrapInSub(activity.getString(2131886474), carbUnitsText);
            String fatProteinLabel = InfoDialog.wrapInSub(activity.getString(2131886477), fatProteinUnitsText);
            String correctionLabel = InfoDialog.wrapInSub("NB/SB corr", correctionFactorText);
            // Carb share bands. From 0.2 to 0.8 inclusive, both parts are computed and adjusted by
            // the correction. Above 0.8 there is a normal part only. Below 0.2 there is a square
            // part only.
            double share = carbShare;
            if (share >= 0.2 && share <= 0.8) {
                AppUtils.replaceTokens(builder, "CaseDescription",
                        carbShareLabel + " >= 0.2 AND  " + carbShareLabel + " <= 0.8", false);
                StringBuilder normalFormula = new StringBuilder();
                normalFormula.append(carbUnitsLabel);
                normalFormula.append(" * ");
                normalFormula.append(InfoDialog.wrapInSub("IRfactor", "" + insulinFactorText));
                normalFormula.append(" * (1 - ").append(correctionLabel).append(") = <b>").append(normalText);
                AppUtils.replaceTokens(builder, "NBFormula", normalFormula.append(unit).append("</b>").toString(), false);
                // Fewer than one fat-protein unit gives no square part.
                if (fatProteinUnits < 1.0F) {
                    AppUtils.replaceTokens(builder, "SBFormula", "<b>0" + unit + "</b>", false);
                } else {
                    StringBuilder squareFormula = new StringBuilder(fatProteinLabel).append(" * ");
                    squareFormula.append(InfoDialog.wrapInSub("IRfactor", "" + insulinFactorText));
                    squareFormula.append(" * (1 + ");
                    squareFormula.append(correctionLabel).append(") = <b>").append(squareText).append(unit);
                    AppUtils.replaceTokens(builder, "SBFormula", squareFormula.append("</b>").toString(), false);
                }
            } else if (share > 0.8) {
                AppUtils.replaceTokens(builder, "CaseDescription", carbShareLabel + " > 0.8", false);
                AppUtils.replaceTokens(builder, "NBFormula",
                        carbUnitsLabel + " * " + InfoDialog.wrapInSub("IRfactor", "" + insulinFactorText) + " = <b>"
                                + normalText + unit + "</b>", false);
                AppUtils.replaceTokens(builder, "SBFormula", "<b>0</b>", false);
            } else {
                AppUtils.replaceTokens(builder, "CaseDescription", carbShareLabel + " < 0.2", false);
                AppUtils.replaceTokens(builder, "NBFormula", "<b>0" + unit + "</b>", false);
                if (fatProteinUnits < 1.0F) {
                    AppUtils.replaceTokens(builder, "SBFormula", "<b>0" + unit + "</b>", false);
                } else {
                    AppUtils.replaceTokens(builder, "SBFormula",
                            fatProteinLabel + " * " + InfoDialog.wrapInSub("IRfactor", "" + insulinFactorText)
                                    + " = <b>" + squareText + unit + "</b>", false);
                }
            }
            // Duration bands, checked in order. Fat-protein units under 1 give 0h, then a carb
            // share over 0.8 gives 0h, then [1,2) gives 3h, [2,3) gives 4h, [3,4) gives 5h, and 4
            // or more gives 8h. For example, 2.5 units with share 0.5 gives 4h.
            double fatProteinValue = fatProteinUnits;
            if (fatProteinValue < 1.0) {
                AppUtils.replaceTokens(builder, "TDescription", fatProteinLabel + " < 1.0", false);
                AppUtils.replaceTokens(builder, "TFormula", "<b>0h</b>", true);
            } else if (share > 0.8) {
                AppUtils.replaceTokens(builder, "TDescription", carbShareLabel + " > 0.8", false);
                AppUtils.replaceTokens(builder, "TFormula", "<b>0h</b>", true);
            } else if (fatProteinUnits >= 1.0F && fatProteinValue < 2.0) {
                AppUtils.replaceTokens(builder, "TDescription",
                        fatProteinLabel + " &ge; 1 AND " + fatProteinLabel + " < 2.0", false);
                AppUtils.replaceTokens(builder, "TFormula", "<b>3h</b>", true);
            } else if (fatProteinUnits >= 2.0F && fatProteinValue < 3.0) {
                AppUtils.replaceTokens(builder, "TDescription",
                        fatProteinLabel + " &ge; 2 AND " + fatProteinLabel + " < 3.0", false);
                AppUtils.replaceTokens(builder, "TFormula", "<b>4h</b>", true);
            } else if (fatProteinUnits >= 3.0F && fatProteinValue < 4.0) {
                AppUtils.replaceTokens(builder, "TDescription",
                        fatProteinLabel + " &ge; 3 AND " + fatProteinLabel + " < 4.0", false);
                AppUtils.replaceTokens(builder, "TFormula", "<b>5h</b>", true);
            } else {
                AppUtils.replaceTokens(builder, "TDescription", fatProteinLabel + " &ge; 4", false);
                AppUtils.replaceTokens(builder, "TFormula", "<b>8h</b>", true);
            }
            String html = builder.toString();
            // The page is stored in dialog.html, the field tested before the template work, before
            // it is loaded.
            dialog.html = html;
            // The base URL is a placeholder, and the page is passed inline as UTF-8 HTML.
            dialog.webView.loadDataWithBaseURL("ignored://ignored", html, "text/html", "UTF-8", null);
            UiHelper.applyTextScale(dialog.rootView, PreferenceHelper.getFontScale());
        }
        dialog.show(true, true);
    }

    /**
     * Fills a FoodDetails with its servings. Catalog foods are fetched from the API by food_id
     * when the network is up. If the device is offline, or the request or parse throws anything,
     * they are read from the local EntryStore by input_id instead. Outside foods are filled by the
     * helper for their source code. The method returns null for an unknown outside code, and
     * callers get a different object back on every path except codes 1, 7 and 8.
     */
    public static FoodDetails loadFoodDetails(CalculatorActivity activity, FoodDetails details) throws ApiException,
            IOException, JSONException, XmlPullParserException {
        if (!details.external_search) {
            DiarySync syncHelper = new DiarySync(activity);
            Food food = details.food;
            boolean connected = PreferenceHelper.isNetworkConnected(activity);
            EntryStore database = syncHelper.db;
            if (connected) {
                try {
                    ApiClient client = syncHelper.api;
                    long foodId = food.food_id;
                    // The id is formatted into the query, so food_id 42 gives
                    // /food/food_details?food_id=42.
                    String response = client.getText(String.format("/food/food_details?food_id=%1$s", Long.valueOf(foodId)));
                    details = client.gson.fromJson(response, FoodDetails.class);
                    // Only the online path marks the details as retrieved here; the database
                    // fallback keeps whatever flag the stored details carry.
                    details.isDetailsRetrieved = true;
                } catch (Exception e) {
                    details = database.getFoodDetails(food.input_id, null);
                }
            } else {
                details = database.getFoodDetails(food.input_id, null);
            }
        } else {
            Food food = details.food;
            switch (food.external_source_code) {
                // Source code 1 replaces the servings list and marks the details retrieved.
                case 1:
                    details.servings = UsdaFoodSearch.fetchUsdaServings(details, food.external_source_id);
                    details.isDetailsRetrieved = true;
                    break;
                // Source code 6 sends the current serving names joined by commas and replaces
                // details with the object that comes back.
                case 6:
                    EdamamFoodSearch edamamHelper = new EdamamFoodSearch(activity);
                    StringBuilder servingBuilder = new StringBuilder();
                    // Every name except the last is followed by a comma, so "a", "b", "c" becomes
                    // "a,b,c"; an empty list sends an empty string.
                    for (int index = 0; index < details.servings.size(); index++) {
                        if (index < details.servings.size() - 1) {
                            servingBuilder.append(details.servings.get(index).serving);
                            servingBuilder.append(",");
                        } else {
                            servingBuilder.append(details.servings.get(index).serving);
                        }
                    }
                    String servings = servingBuilder.toString();
                    details = edamamHelper.fetchEdamamServings(details.food.external_source_id, details, servings);
                    break;
                // Source code 7 fills the same object in place; no retrieved flag is set by this
                // method.
                case 7:
                    new FatSecretFoodProvider(activity).fillServings(details, null, null);
                    break;
                // Source code 8 replaces the servings and marks the details retrieved.
                case 8:
                    details.servings = BedcaSearch.fetchServing(food.external_source_id);
                    details.isDetailsRetrieved = true;
                    break;
                // Unknown source codes return null.
                default:
                    details = null;
                    break;
            }
        }
        return details;
    }

    /**
     * Runs an outside search task under a progress dialog whose title names sourceName.
     */
    public static void searchExternalSource(CalculatorActivity activity, String query, int sourceCode) {
        UiHelper.showProgressTask(activity, new CgmPacketProcessor(activity, query, sourceCode),
                activity.getString(2131887811, activity.sourceName), activity.getString(2131887720));
    }

    /**
     * Three identical accessors, each returning the base context through superGetBaseContext.
     */
    public static Context baseContextOf(CalculatorActivity activity) {
        return activity.superGetBaseContext();
    }

    public static Context originalBaseContext(CalculatorActivity activity) {
        return activity.superGetBaseContext();
    }

    public static Context superBaseContext(CalculatorActivity activity) {
        return activity.superGetBaseContext();
    }

    /**
     * Builds the preference key for a stored exercise adjustment. Intensity 1 maps to MOD, 2 to
     * HIGH, and any other value to LOW. For example, intensity 1, length "2" and before = true
     * give CALCULATOR_EXERCISE_ADJUSTMENT_BEFORE_MOD_2.
     */
    public static String getExerciseAdjustmentKey(int intensity, String length, boolean before) {
        String timing = before ? "BEFORE" : "AFTER";
        String level = "LOW";
        if (intensity == 1) {
            level = "MOD";
        } else if (intensity == 2) {
            level = "HIGH";
        }
        return "CALCULATOR_EXERCISE_ADJUSTMENT_" + timing + "_" + level + "_" + length;
    }

    /**
     * Asks for confirmation before a new food is created; a MultiPurposeHolder with action 8
     * receives the answer.
     */
    public static void confirmNewFood(CalculatorActivity activity, String value) {
        UiHelper.showAlertDialog(activity, new MultiPurposeHolder(8, activity, value), activity.getString(2131886244),
                activity.getString(2131886245), activity.getString(2131886467), activity.getString(2131886459), false);
    }

    /**
     * Starts the barcode scanner with autofocus on and the flash off. Source 9 uses request 9002,
     * source 6 uses 9004, and every other source uses 9001; onActivityResult maps these codes back
     * to sources 9, 6 and 7.
     */
    public static void startBarcodeScan(CalculatorActivity activity, int source) {
        Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        activity.startActivityForResult(intent, source == 9 ? 9002 : source == 6 ? 9004 : 9001);
    }

    /**
     * Opens FoodEditActivity with request code 1. A null foodDetails opens a blank editor, with
     * the barcode attached when one is given. A food that is null returns without doing anything.
     * For a meal or dish while ingredients are selected, a three-button dialog is shown and
     * MealAddDialogCallback handles the choice, so the editor is not started here.
     */
    public final void openFoodEditor(FoodDetails foodDetails, String barcodeNumber) {
        Intent intent = new Intent(this, FoodEditActivity.class);
        boolean showNormalEditor = false;
        if (foodDetails == null) {
            // New food
            intent.putExtra("EDIT", false);
            if (barcodeNumber != null) {
                intent.putExtra("BARCODE", barcodeNumber);
            }
            showNormalEditor = true;
        } else {
            Food food = foodDetails.food;
            if (food == null) {
                return;
            }
            // A meal or dish can be added to the current ingredients instead of only being edited
            if (!food.food_type.equalsIgnoreCase("food") && selectedFoods.size() > 0) {
                UiHelper.showThreeButtonDialog(this, "Yes", "No, just edit", new MealAddDialogCallback(this, intent, foodDetails, 10),
                        "Add selected food", "Do you want to add the selected food to the meal/dish?");
            } else {
                showNormalEditor = true;
            }
            if (showNormalEditor) {
                intent.putExtra("EDIT", true);
                intent.putExtra("EXTRA_FOOD_DETAILS", new Gson().toJson(foodDetails));
            }
        }
        if (showNormalEditor) {
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Recomputes the bolus and the warning from the current inputs. It does nothing until the
     * calculator is enabled and no field update is pending. With the advisor on and a target set,
     * it converts glucose to mmol/L, reads active insulin, adjustments and the trend arrow, and
     * asks StatsEngine for a single or dual-wave result. It then compares the rounded dose with a
     * ceiling and shows or hides the warning. Otherwise it clears the results. The fats, proteins
     * and carbs arguments are used; calories are not read.
     */
    public final void calculateInsulin(float glucose, float fats, float proteins, float carbs, float calories) {
        // The default of 3 remains when sensitivity or carb ratio is missing, and that case still
        // shows a warning.
        int warningLevel = 3;
        if (calculatorEnabled && pendingUpdates == 0) {
            // A target of -1 means no target is set.
            if (PreferenceHelper.isBolusAdvisorEnabled() && PreferenceHelper.getTargetGlucose() != -1) {
                boolean dualWave = PreferenceHelper.prefs.getBoolean("pref_calc_dualwave", false);
                StatsEngine calculator = StatsEngine.getInstance(this);
                if (PreferenceHelper.isGlucoseUnitMgDl()) {
                    // mg/dL is divided by 18.018 to get mmol/L; 180 mg/dL becomes about 9.99.
                    glucose /= 18.018F;
                }
                LogEntryExtras entry = this.entryData;
                // A positive entryTime means the calculation is for a chosen time rather than now.
                boolean hasEntryTime = entry.entryTime > 0L;
                // Active insulin is queried only when its preference is on; otherwise iob keeps
                // its previous values, initially all -1.
                if (PreferenceHelper.isCalcActiveInsulin()) {
                    this.iob = calculator.queryActiveInsulin(this,
                            hasEntryTime ? entry.entryTime : System.currentTimeMillis(), PreferenceHelper.getInsulinActivityDuration());
                }
                float preBolusMinutes = StatsEngine.adjustedValue(glucose);
                exerciseTimingSpinner.getSpinnerView().getSelection();
                // Adjustments are read only while their buttons are activated; otherwise they are
                // 0.
                float exerciseAdjustment = exerciseButton.isActivated()
                        ? AppUtils.parseIntLenient(((EditText) exerciseAdjustmentInput.getInputView()).getText().toString()) : 0;
                float sicknessAdjustment = sicknessButton.isActivated()
                        ? AppUtils.parseIntLenient(((EditText) sicknessAdjustmentInput.getInputView()).getText().toString()) : 0;
                // The first activated arrow position picks the trend, and -1 means none is
                // selected. For example, position 4 gives a trend of 3.3 with correction 1.5.
                int selectedIndex = -1;
                for (int index = 0; index < activeArrows.length; index++) {
                    View arrow = activeArrows[index];
                    if (arrow != null && arrow.isActivated()) {
                        selectedIndex = index;
                        break;
                    }
                }
                float trendValue = selectedIndex == -1 ? 0.0F : trendValues[selectedIndex];
                float trendCorrection = selectedIndex == -1 ? 0.0F : trendCorrections[selectedIndex];
                // Single wave. StatsEngine returns the whole dose, so the normal part equals the
                // total and the square part is zero.
                if (!forceDualWave && !dualWave) {
                    this.totalBolus = calculator.computeCarbBolus(getEntryTime(), glucose, trendValue, trendCorrection, carbs,
                            this.iob, exerciseAdjustment, sicknessAdjustment, this.calculationData);
                    setResultTexts(buildResultTexts(false, glucose, this.totalBolus, 0.0F, 0, this.iob, preBolusMinutes));
                    normalBolus = this.totalBolus;
                    extendedBolus = 0.0F;
                } else {
                    // Dual wave. StatsEngine writes the normal part to slot 3, the square part to
                    // slot 4 and the hours to slot 5.
                    calculator.computeCarbDetails(getEntryTime(), glucose, trendValue, trendCorrection, carbs, proteins,
                            fats, nbsbCorrection, this.iob, exerciseAdjustment, sicknessAdjustment, this.calculationData);
                    float normal = calculationData[3];
                    float extended = calculationData[4];
                    extendedBolus = extended;
                    // Hours are truncated, so 3.7 becomes 3.
                    extendedBolusHours = (int) calculationData[5];
                    this.totalBolus = normal + extended;
                    normalBolus = normal;
                    setResultTexts(buildResultTexts(true, glucose, normal, extended, extendedBolusHours, this.iob,
                            preBolusMinutes));
                }
                // The total is clamped at zero only after the texts are built, so the texts see
                // the unclamped parts.
                this.totalBolus = this.totalBolus < 0.0F ? 0.0F : this.totalBolus;
                // This sums all three active insulin slots, while buildResultTexts shows only the
                // first two.
                float totalIob = iob[0] + iob[1] + iob[2];
                String alertMessageHeader = "<b>" + getString(2131888119).toUpperCase() + ":</b> ";
                long now = System.currentTimeMillis();
                // Sensitivity and carb ratio are taken from the profile at the current moment;
                // both must be above zero to check the ceiling.
                float sensitivity = BasalRateUtils.getValueAt(now, "pref_insulin_sensitivities");
                float carbRatio = BasalRateUtils.getValueAt(now, "pref_carbohydrates_ratios");
                String logMessage;
                if (!(sensitivity <= 0.0F) && !(carbRatio <= 0.0F)) {
                    StatsEngine shared = StatsEngine.instance;
                    // Daily calories are estimated as BMR times 1.2. With no BMR, 2000 is used and
                    // limitSource 0 marks that fallback.
                    int dailyCalories = (int) (shared.getBmr() * 1.2F);
                    int limitSource;
                    if (dailyCalories <= 0) {
                        dailyCalories = 2000;
                        limitSource = 0;
                    } else {
                        limitSource = 1;
                    }
                    // Maximum bolus for a typical meal: a third of the daily calories split into carbs, proteins and fats
                    float calorieBudget = dailyCalories;
                    // With 2000 kcal, these give about 83.3 g carbs, 33.3 g proteins and 22.2 g
                    // fats.
                    float mealCarbs = calorieBudget * 0.5F / 4.0F / 3.0F;
                    float mealProteins = calorieBudget * 0.2F / 4.0F / 3.0F;
                    float mealFats = calorieBudget * 0.3F / 9.0F / 3.0F;
                    float[] noIob = {0.0F, 0.0F, 0.0F};
                    float[] mealData = new float[20];
                    // The reference meal is computed at time 1 with no glucose, trend, correction,
                    // active insulin or adjustments, so it reflects food alone.
                    shared.computeCarbDetails(1L, 0.0F, 0.0F, 0.0F, mealCarbs, mealProteins, mealFats, 0.0F, noIob,
                            0.0F, 0.0F, mealData);
                    // The ceiling is the reference meal's normal plus square bolus, converted by
                    // adjustedUnits for the entry time.
                    float maxBolus = shared.adjustedUnits(getEntryTime(), mealData[3] + mealData[4]);
                    // With more than two recent boluses, a personal ceiling replaces it: deviation
                    // times 1.5, plus the mean, plus 0.5, then rounded to a step of 1. A mean of 6
                    // and a deviation of 2 give 9.5 before rounding.
                    if (recentBolusCount > 2) {
                        float average = averageBolus;
                        maxBolus = AppUtils.roundToStep(bolusDeviation * 1.5F + average + 0.5F, 1.0F);
                        limitSource = 2;
                    }
                    // The dose is rounded to the dose precision before it is compared with the
                    // ceiling.
                    float roundedBolus = AppUtils.roundToStep(this.totalBolus, PreferenceHelper.getDosePrecision());
                    if (roundedBolus > maxBolus) {
                        String bolusText = AppUtils.formatTrimmed(roundedBolus, 2);
                        String maxText = AppUtils.formatTrimmed(maxBolus, 2);
                        alertMessageHeader = alertMessageHeader + getString(2131886386, maxText);
                        // The message depends on the ceiling source: the calorie fallback adds a
                        // hint, the profile-based ceiling does not, and the personal ceiling uses
                        // its own text.
                        if (limitSource == 0) {
                            logMessage = getString(2131886385, bolusText, maxText) + "<br/>"
                                    + UiHelper.toHtmlMarkup(getString(2131886383));
                        } else if (limitSource == 1) {
                            logMessage = getString(2131886385, bolusText, maxText);
                        } else {
                            logMessage = getString(2131886384, bolusText, maxText);
                        }
                        warningLevel = 1;
                    } else if (glucose == 0.0F && roundedBolus > 0.0F && totalIob > averageBolus * 0.2F) {
                        alertMessageHeader = alertMessageHeader + getString(2131886871);
                        logMessage = getString(2131886382);
                        warningLevel = 2;
                    } else {
                        logMessage = "";
                        warningLevel = 0;
                    }
                } else {
                    // Sensitivity or ratio is missing, so the profile warning is shown at level 3.
                    alertMessageHeader = alertMessageHeader + getString(2131886390);
                    logMessage = UiHelper.toHtmlMarkup(getString(2131886389));
                }
                // The layout transition runs only when the warning goes from hidden to shown, or
                // from shown to hidden below.
                if (warningLevel > 0) {
                    if (!warningShown) {
                        beginTransition(screenArea);
                    }
                    // The tone plays only if sound is enabled, and only when the warning first
                    // appears or its level changes.
                    if (calculatorEnabled && PreferenceHelper.prefs.getBoolean("PREF_CALCULATOR_WARNING_SOUND_ENABLED", true)
                            && (!warningShown || lastWarningLevel != warningLevel)) {
                        // The tone generator is created once, reused for later warnings and
                        // released in onDestroy.
                        if (warningTone == null) {
                            warningTone = new ToneGenerator(4, 100);
                        }
                        warningTone.startTone(28);
                    }
                    warningTitle.setText(UiHelper.toSpanned(alertMessageHeader));
                    warningText.setText(UiHelper.toSpanned(logMessage));
                    warningTitle.setVisibility(View.VISIBLE);
                    foodWarningTitle.setText(UiHelper.toSpanned(alertMessageHeader));
                    foodWarningText.setText(UiHelper.toSpanned(logMessage));
                    // The food-panel copy of the warning stays hidden while the calculator panel
                    // is shown.
                    foodWarningTitle.setVisibility(showCalculator ? View.GONE : View.VISIBLE);
                    warningShown = true;
                } else {
                    if (warningShown) {
                        beginTransition(screenArea);
                    }
                    warningTitle.setExpanded(false);
                    warningTitle.setVisibility(View.GONE);
                    warningLayout.setVisibility(View.GONE);
                    foodWarningTitle.setExpanded(false);
                    foodWarningTitle.setVisibility(View.GONE);
                    foodWarningLayout.setVisibility(View.GONE);
                    warningShown = false;
                }
                lastWarningLevel = warningLevel;
                return;
            }
            // The advisor is off or no target is set, so the results read "-" and every warning
            // view is hidden.
            this.totalBolus = 0.0F;
            normalBolus = 0.0F;
            extendedBolus = 0.0F;
            String retMsg = "<small><font color=\"#aaaaaa\">" + getString(2131887717) + "</font></small>";
            bolusTitle.setText(getString(2131888081) + ": -");
            bolusDetailsText.setText(UiHelper.toSpanned(retMsg));
            foodBolusTitle.setText(getString(2131888081) + ": -");
            foodBolusDetailsText.setText(UiHelper.toSpanned(retMsg));
            warningTitle.setExpanded(false);
            warningTitle.setVisibility(View.GONE);
            warningLayout.setVisibility(View.GONE);
            foodWarningTitle.setExpanded(false);
            foodWarningTitle.setVisibility(View.GONE);
            foodWarningLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the bolus summary into calculationNotes, based on previousNotes. If the notes already
     * end with the addition, they are kept unchanged. If the bullet prefix and an end marker are
     * both found, everything from just after the prefix through the end of the marker is replaced.
     * Otherwise the addition is appended. For example, with the prefix at 0 (length 8) and a
     * marker at 20 (length 3), characters 0 to 7 stay, then the addition follows, then text from
     * 23 on.
     */
    public final void ingredientNotes(String addition) {
        if (previousNotes.endsWith(addition)) {
            calculationNotes = previousNotes;
        } else {
            String prefix = "\u2022" + getString(2131886533) + ": ";
            int startIndex = previousNotes.indexOf(prefix);
            String endMarker = getString(2131887274);
            String resultMarker = getString(2131887275);
            // The result marker, when present, takes the place of the end marker for both its
            // position and its length.
            int endIndex = previousNotes.indexOf(endMarker);
            int resultIndex = previousNotes.indexOf(resultMarker);
            if (resultIndex >= 0) {
                endIndex = resultIndex;
            }
            if (resultIndex >= 0) {
                endMarker = resultMarker;
            }
            if (startIndex >= 0 && endIndex >= 0) {
                // Replace the previous summary between the prefix and the end marker
                int replaceStartIndex = prefix.length() + startIndex;
                int replaceEndIndex = endMarker.length() + endIndex;
                String modifiedNotes = previousNotes.substring(0, replaceStartIndex) + addition
                        + previousNotes.substring(replaceEndIndex);
                System.out.println("resresres=" + modifiedNotes);
                calculationNotes = modifiedNotes;
            } else {
                calculationNotes = previousNotes + addition;
            }
        }
    }

    /**
     * Shows the food or calculator panel and the bolus and warning titles. Landscape shows food
     * always and the calculator only when it is enabled, and there the keyboard does not hide
     * extras. When both panels show, the food title is set last and wins. The first time food is
     * shown, a search runs with the current text.
     */
    public final void updateViewVisibility(boolean animate) {
        if (animate) {
            beginTransition(screenArea);
        }
        boolean hideExtras = this.keyboardShown;
        if (UiHelper.isLandscape(this)) {
            showFood = true;
            showCalculator = calculatorEnabled;
            hideExtras = false;
        }
        // The portion picker button is shown only in portrait.
        portionPickerButton.setVisibility(UiHelper.isLandscape(this) ? View.GONE : View.VISIBLE);
        foodLayout.setVisibility(showFood ? View.VISIBLE : View.GONE);
        adjustmentsLayout.setVisibility(showCalculator ? View.VISIBLE : View.GONE);
        bolusTitle.setVisibility(calculatorEnabled ? View.VISIBLE : View.GONE);
        // Details appear only while their title is expanded and the calculator is enabled.
        bolusDetailsText.setVisibility(bolusTitle.expanded && calculatorEnabled ? View.VISIBLE : View.GONE);
        foodBolusTitle.setVisibility(!hideExtras && calculatorEnabled ? View.VISIBLE : View.GONE);
        foodBolusDetailsText.setVisibility(!hideExtras && foodBolusTitle.expanded && calculatorEnabled
                ? View.VISIBLE : View.GONE);
        foodWarningTitle.setVisibility(warningShown && !hideExtras && calculatorEnabled ? View.VISIBLE : View.GONE);
        foodWarningLayout.setVisibility(warningShown && !hideExtras && foodWarningTitle.expanded && calculatorEnabled
                ? View.VISIBLE : View.GONE);
        // With the calculator panel shown, the food-panel bolus and warning views are hidden even
        // if the lines above showed them.
        if (showCalculator) {
            setTitle(2131886495);
            foodBolusTitle.setVisibility(View.GONE);
            foodBolusDetailsText.setVisibility(View.GONE);
            foodWarningTitle.setVisibility(View.GONE);
            foodWarningLayout.setVisibility(View.GONE);
            calculatorTotalsTitle.setVisibility(View.VISIBLE);
        }
        if (showFood) {
            setTitle(2131887791);
            calculatorTotalsTitle.setVisibility(View.GONE);
            foodTotalsTitle.setVisibility(hideExtras ? View.GONE : View.VISIBLE);
            // The initial search runs once, then the flag stops it from repeating on later calls.
            if (!initialSearchDone) {
                scheduleSearch(searchEdit.getText().toString(), true);
                initialSearchDone = true;
            }
        }
    }

    /**
     * Returns true when a FatSecret token is stored. Otherwise it shows a sign-in prompt, handled
     * by a CallbackDispatcher with action 8, and returns false.
     */
    public final boolean checkFatSecretAccount() {
        FatSecretFoodProvider helper = new FatSecretFoodProvider(this);
        if (helper.token != null) {
            return true;
        }
        UiHelper.showAlertDialog(this, new CallbackDispatcher(helper, 8), "FatSecret", getString(2131886924),
                getString(2131886467), getString(2131886459), false);
        return false;
    }

    /**
     * An unset entryTime (zero or less) means now.
     */
    public final long getEntryTime() {
        long entryTime = entryData.entryTime;
        return entryTime <= 0L ? System.currentTimeMillis() : entryTime;
    }

    /**
     * Builds the bolus title and the details HTML, returned as {title, details}. The details list
     * active insulin, adjustments, the bolus mode with its parts, an optional split schedule, a
     * pre-bolus time range and a carb hint. Along the way it resets calculationNotes and
     * adjustmentNotes and replaces or clears bolusSplit. A dose is shown as positive only when its
     * part is above zero. Negative parts count as zero, and when neither part is positive the
     * total reads 0.
     */
    public final String[] buildResultTexts(boolean advanced, float glucose, float normalBolusValue,
                                           float extendedBolusValue, int hours, float[] iobValues, float preBolusMinutes) {
        LogEntryExtras entry = this.entryData;
        // An entry more than three minutes (180000 ms) in the past counts as old, so its active
        // insulin line shows the entry date in a different color.
        boolean isOldEntry = entry.entryTime > 0L && System.currentTimeMillis() - entry.entryTime > 180000L;
        calculationNotes = "";
        float activeInsulin = iobValues[0] + iobValues[1];
        StringBuilder firstJoiner = new StringBuilder();
        StringBuilder secondJoiner = new StringBuilder();
        DateFormat format = new SimpleDateFormat(PreferenceHelper.getDateFormat() + " " + PreferenceHelper.getTimeFormatPattern(this));
        // A negative sum means active insulin was never queried, as both slots start at -1, and
        // the line is skipped.
        if (activeInsulin >= 0.0F) {
            String dated = isOldEntry ? " (" + format.format(new Date(entry.entryTime)) + ")" : "";
            secondJoiner.append(getString(2131886123));
            secondJoiner.append(": <b><font color=\"");
            secondJoiner.append(UiHelper.getHexColor(this,
                    isOldEntry ? 2131099779 : activeInsulin == 0.0F ? 2131099656 : 2131099661));
            secondJoiner.append("\">");
            secondJoiner.append(AppUtils.formatTrimmed(activeInsulin, 2));
            secondJoiner.append(dated);
            secondJoiner.append("</font></b><br/>");
        }
        String exerciseText = exerciseAdjustmentInput.getEditTextView().getText().toString();
        String sicknessText = sicknessAdjustmentInput.getEditTextView().getText().toString();
        // Exercise is listed only when its button is activated and the field holds a value other
        // than empty or "0"; the value is shown negated, so 20 appears as -20%.
        boolean hasExercise = exerciseButton.isActivated() && !exerciseText.isEmpty() && !exerciseText.equals("0");
        // Sickness is listed when the sickness preference is on and the field holds a value other
        // than empty or "0".
        boolean hasSickness = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_calc_sickness", false)
                && !sicknessText.isEmpty() && !sicknessText.equals("0");
        String colorAlert = UiHelper.getHexColor(this, 2131099661);
        String colorAdvanced = UiHelper.getHexColor(this, 2131099848);
        String exerciseMsg;
        if (hasExercise) {
            exerciseMsg = "\u203c" + getString(2131886485) + ": " + (-Integer.parseInt(exerciseText)) + "%";
            secondJoiner.append("<font color=\"" + colorAlert + "\">");
            secondJoiner.append("\u203c");
            secondJoiner.append(getString(2131886485));
            secondJoiner.append(": ");
            secondJoiner.append(-Integer.parseInt(exerciseText));
            secondJoiner.append("%</font><br/>");
        } else {
            exerciseMsg = "";
        }
        if (hasSickness) {
            exerciseMsg = exerciseMsg + (exerciseMsg.isEmpty() ? "" : "\n") + "\u203c" + getString(2131886500) + ": "
                    + Integer.parseInt(sicknessText) + "%";
            secondJoiner.append("<font color=\"" + colorAlert + "\">");
            secondJoiner.append("\u203c");
            secondJoiner.append(getString(2131886500));
            secondJoiner.append(": ");
            secondJoiner.append(Integer.parseInt(sicknessText));
            secondJoiner.append("%</font><br/>");
        }
        float lowTarget = PreferenceHelper.getLowGlucose();
        float carbRatio = BasalRateUtils.getValueAt(System.currentTimeMillis(), "pref_carbohydrates_ratios");
        // Carbs that would balance a negative normal bolus; -0.4 U at a ratio of 12 gives 4.8,
        // rounded to 5 g.
        int carbsNeeded = Math.round(Math.abs(normalBolusValue) * carbRatio);
        int precision = PreferenceHelper.getDosePrecisionDigits();
        String carbsHint;
        // The carb hint uses a low-glucose message only when a glucose value is known and below
        // the low limit.
        if (normalBolusValue <= 0.0F && carbsNeeded > 0) {
            carbsHint = "<font color=\"" + colorAdvanced + "\">"
                    + getString(glucose > 0.0F && glucose < lowTarget ? 2131886516 : 2131886514,
                    "<b>" + carbsNeeded + "</b>")
                    + "</font><br/>";
        } else {
            carbsHint = null;
        }
        StatsEngine calculator = StatsEngine.instance;
        if (!(normalBolusValue > 0.0F) && !(extendedBolusValue > 0.0F)) {
            firstJoiner.append(getString(2131888081));
            firstJoiner.append(": <b>");
            firstJoiner.append(AppUtils.formatTrimmed(0.0F, precision));
            firstJoiner.append("</b>");
        } else {
            // Advanced mode. The normal part is converted by adjustedUnits, the square part is
            // rounded to the dose step, and the text takes one of three forms: normal only, square
            // only, or both with their percentages.
            if (advanced) {
                float increment = PreferenceHelper.getDosePrecision();
                float normalBolusInsulin;
                if (normalBolusValue < 0.0F) {
                    normalBolusInsulin = 0.0F;
                } else {
                    normalBolusInsulin = calculator.adjustedUnits(getEntryTime(), normalBolusValue);
                }
                float squareBolusInsulin;
                if (extendedBolusValue < 0.0F) {
                    squareBolusInsulin = 0.0F;
                } else {
                    squareBolusInsulin = AppUtils.roundToStep(extendedBolusValue, increment);
                }
                float totalInsulin = normalBolusInsulin + squareBolusInsulin;
                int normalPerc = AppUtils.percentage(normalBolusInsulin, totalInsulin);
                int squarePerc = AppUtils.percentage(squareBolusInsulin, totalInsulin);
                String totalBolusText = AppUtils.formatTrimmed(totalInsulin, precision);
                if (squareBolusInsulin == 0.0F) {
                    String[] displayModesText = PreferenceHelper.getBolusTypeNames(this);
                    secondJoiner.append(getString(2131886391));
                    secondJoiner.append(": <b><font color=\"" + colorAdvanced + "\">");
                    secondJoiner.append(displayModesText[0]);
                    secondJoiner.append("</font></b><br/>");
                    secondJoiner.append(getString(2131888081));
                    secondJoiner.append(": <b>");
                    secondJoiner.append(AppUtils.formatTrimmed(normalBolusInsulin, precision));
                    secondJoiner.append("</b><br/>");
                    firstJoiner.append(getString(2131888081));
                    firstJoiner.append(": <b>");
                    firstJoiner.append(totalBolusText);
                    firstJoiner.append("</b>");
                    ingredientNotes(displayModesText[0] + " -> " + AppUtils.formatTrimmed(normalBolusInsulin, precision));
                } else if (normalBolusInsulin == 0.0F) {
                    String[] displayModesText = PreferenceHelper.getBolusTypeNames(this);
                    secondJoiner.append(getString(2131886391));
                    secondJoiner.append(": <b><font color=\"" + colorAdvanced + "\">");
                    secondJoiner.append(displayModesText[2]);
                    secondJoiner.append("</font></b><br/>");
                    secondJoiner.append(displayModesText[1]);
                    secondJoiner.append(": <b>");
                    secondJoiner.append(AppUtils.formatTrimmed(squareBolusInsulin, precision));
                    secondJoiner.append("</b> ");
                    secondJoiner.append(getString(2131886395));
                    secondJoiner.append(" <b>");
                    secondJoiner.append(hours);
                    secondJoiner.append("h</b><br/>");
                    firstJoiner.append(getString(2131888081));
                    firstJoiner.append(": <b>");
                    firstJoiner.append(totalBolusText);
                    firstJoiner.append("</b> = ");
                    firstJoiner.append(GlucoseEntry.formatBolus(0.0F, squareBolusInsulin, hours + "h", true));
                    ingredientNotes(displayModesText[2] + " -> " + AppUtils.formatTrimmed(squareBolusInsulin, precision)
                            + ", { " + hours + "h }");
                } else {
                    String[] displayModesText = PreferenceHelper.getBolusTypeNames(this);
                    secondJoiner.append(getString(2131886391));
                    secondJoiner.append(": <b><font color=\"" + colorAdvanced + "\">");
                    secondJoiner.append(displayModesText[3]);
                    secondJoiner.append("</font></b><br/>");
                    secondJoiner.append(getString(2131888081));
                    secondJoiner.append(": <b>");
                    secondJoiner.append(AppUtils.formatTrimmed(totalInsulin, precision));
                    secondJoiner.append("</b><br/>");
                    secondJoiner.append(displayModesText[0]);
                    secondJoiner.append(": <b>");
                    secondJoiner.append(AppUtils.formatTrimmed(normalBolusInsulin, precision));
                    secondJoiner.append(" (");
                    secondJoiner.append(normalPerc);
                    secondJoiner.append("%)</b><br/>");
                    secondJoiner.append(displayModesText[1]);
                    secondJoiner.append(": <b>");
                    secondJoiner.append(AppUtils.formatTrimmed(squareBolusInsulin, precision));
                    secondJoiner.append(" (");
                    secondJoiner.append(squarePerc);
                    secondJoiner.append("%)</b> ");
                    secondJoiner.append(getString(2131886395));
                    secondJoiner.append(" <b>");
                    secondJoiner.append(hours);
                    secondJoiner.append("h</b><br/>");
                    firstJoiner.append(getString(2131888081));
                    firstJoiner.append(": <b>");
                    firstJoiner.append(totalBolusText);
                    firstJoiner.append("</b> = ");
                    firstJoiner.append(GlucoseEntry.formatBolus(normalBolusInsulin, squareBolusInsulin, hours + "h", true));
                    ingredientNotes(displayModesText[3] + " -> NB: " + AppUtils.formatTrimmed(normalBolusInsulin, precision)
                            + "; SB: " + AppUtils.formatTrimmed(squareBolusInsulin, precision) + ", { " + hours + "h }");
                }
                // A split plan is built only for a square part without pump therapy. The delay and
                // part limit come from resource integer arrays, indexed by the spinner selections.
                if (squareBolusInsulin != 0.0F && !PreferenceHelper.isTherapyPump()) {
                    int selectedBolus = bolusDelaySpinner.getSpinnerView().getSelection();
                    int bolusDelay = getResources().getIntArray(2130903060)[selectedBolus];
                    int selectedPortion = maxSplitsSpinner.getSpinnerView().getSelection();
                    int maxSplits = getResources().getIntArray(2130903062)[selectedPortion];
                    bolusSplit = new TimeSegments(squareBolusInsulin, bolusDelay, PreferenceHelper.getDosePrecision(), hours * 60,
                            maxSplits);
                    secondJoiner.append(" ");
                    secondJoiner.append(getResources()
                            .getQuantityString(2131755010, bolusSplit.weights.size(), Integer.valueOf(bolusSplit.weights.size())));
                    secondJoiner.append("<br/>");
                    // Each part is listed with its time mark and rounded amount.
                    for (int part = 0; part < bolusSplit.weights.size(); part++) {
                        secondJoiner.append(String.format("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;+%1$s \u2192 %2$s<br/>",
                                bolusSplit.formatMark(part),
                                AppUtils.formatTrimmed(bolusSplit.weights.get(part).floatValue(), precision)));
                    }
                } else {
                    bolusSplit = null;
                }
                // The menu is rebuilt after each advanced result.
                invalidateOptionsMenu();
            } else {
                // Simple mode: a negative normal value gives 0, and a NumberFormatException while
                // formatting also gives 0.
                float simpleBolusInsulin;
                try {
                    if (normalBolusValue < 0.0F) {
                        simpleBolusInsulin = 0.0F;
                    } else {
                        simpleBolusInsulin = calculator.adjustedUnits(getEntryTime(), normalBolusValue);
                    }
                    ingredientNotes(AppUtils.formatTrimmed(simpleBolusInsulin, precision));
                } catch (NumberFormatException e) {
                    simpleBolusInsulin = 0.0F;
                }
                firstJoiner.append(getString(2131888081));
                firstJoiner.append(": <b>");
                firstJoiner.append(AppUtils.formatTrimmed(simpleBolusInsulin, precision));
                firstJoiner.append("</b>");
                // In simple mode the details repeat the title line.
                secondJoiner.append(firstJoiner);
                secondJoiner.append("<br/>");
                bolusSplit = null;
            }
            // The pre-bolus hint appears only when carbs are entered. The range is rounded to
            // tens: 23 minutes gives "20 - 30" and 30 gives "30 - 40".
            if (preBolusMinutes > 0.0F && this.totalCarbs > 0.0F) {
                int minutes = (int) preBolusMinutes;
                int lower = minutes - minutes % 10;
                int upper = minutes + 10;
                String range = lower + " - " + (upper - upper % 10);
                secondJoiner.append("<font color=\"#5b86a2\">\u203c");
                secondJoiner.append(getString(2131886720, "<b>" + range + " min</b>"));
                secondJoiner.append("</font><br/>");
            }
        }
        if (carbsHint != null) {
            secondJoiner.append(carbsHint);
        }
        StringBuilder resultDetails = secondJoiner.append("<small><font color=\"#aaaaaa\">").append(getString(2131887717))
                .append("</font></small>");
        if (!exerciseMsg.isEmpty()) {
            adjustmentNotes = exerciseMsg;
        } else {
            adjustmentNotes = "";
        }
        return new String[]{firstJoiner.toString(), resultDetails.toString()};
    }

    /**
     * Adds deltas to the four totals, rewrites the fields and recalculates. The text writes are
     * bracketed by the pending counter, so calculations triggered meanwhile do nothing, and a
     * single calculation runs after the bracket closes. Zero deltas are used elsewhere just to
     * refresh. Note the argument orders: this method takes carbs, fats, proteins, calories, while
     * calculateInsulin takes glucose, fats, proteins, carbs, calories.
     */
    public final void updateTotals(float addCarbs, float addFats, float addProts, float addKcals) {
        totalCarbs += addCarbs;
        if (totalCarbs < 0f) totalCarbs = 0f;
        totalFats += addFats;
        if (totalFats < 0f) totalFats = 0f;
        totalProteins += addProts;
        if (totalProteins < 0f) totalProteins = 0f;
        totalCalories += addKcals;
        if (totalCalories < 0f) totalCalories = 0f;

        adjustPendingUpdates(false);

        // Carbs are shown in the user's carb units (convertToUnits). A zero total leaves the field
        // empty rather than showing 0.
        carbsEdit.setText(totalCarbs != 0 ? AppUtils.formatFloat(StatsEngine.convertToUnits(totalCarbs), true, 1) : "");
        fatsEdit.setText(totalFats != 0 ? AppUtils.formatFloat(totalFats, true, 1) : "");
        proteinsEdit.setText(totalProteins != 0 ? AppUtils.formatFloat(totalProteins, true, 1) : "");
        caloriesEdit.setText(totalCalories != 0 ? AppUtils.formatFloat(totalCalories, true, 1) : "");

        adjustPendingUpdates(true);

        String val = glucoseEdit.getText().toString();

        // An empty glucose field is passed as 0.
        calculateInsulin(!val.isEmpty() ? AppUtils.parseLocalizedFloat(val) : 0f, totalFats, totalProteins, totalCarbs, totalCalories);
    }

    /**
     * Updates the intensity hint and fills the exercise adjustment for the chosen timing,
     * intensity and length. A value stored under the matching key wins. A stored -1, or no stored
     * value, falls back to StatsEngine.lookupRatio, which needs a length that parses as an
     * integer. Timing position 0 counts as before exercise.
     */
    public final void updateExerciseSelection() {
        int timingPosition = exerciseTimingSpinner.getSpinnerView().getSelection();
        int intensityPosition = exerciseIntensitySpinner.getSpinnerView().getSelection();
        String exerciseHoursValue = exerciseLengthSpinner.getSpinnerView().getSelectedItem();
        String info;

        switch (intensityPosition) {
            case 0:
                info = getString(2131886490);
                break;
            case 1:
                info = getString(2131886491);
                break;
            case 2:
                info = getString(2131886489);
                break;
            default:
                info = "";
                break;
        }

        exerciseIntensityHint.setText(UiHelper.toSpanned("<small>&nbsp;&nbsp;&nbsp;" + info + "</small>"));

        String key = getExerciseAdjustmentKey(intensityPosition, exerciseHoursValue.toString(), timingPosition == 0);
        int adjValue = PreferenceManager.getDefaultSharedPreferences(this).getInt(key, -1);
        if (adjValue == -1) {
            adjValue = StatsEngine.lookupRatio(intensityPosition,
                    Integer.parseInt(exerciseHoursValue.toString()), timingPosition == 0);
        }
        exerciseAdjustmentInput.getEditTextView().setText(Integer.toString(adjValue));
    }

    /**
     * Adds to foodTotals in the order calories, fat, carbs, proteins and refreshes the totals
     * text; zeros only refresh it.
     */
    public final void addTotals(Float calories, Float fat, Float carbs, Float proteins) {
        this.foodTotals[0] += calories;
        this.foodTotals[1] += fat;
        this.foodTotals[2] += carbs;
        this.foodTotals[3] += proteins;
        refreshTotalsText();
    }

    /**
     * Runs a TaskRunner with action 8 on the main thread; null is passed when there is no
     * callback.
     */
    public final void postCallback(CallbackRunner callback) {
        runOnUiThread(new TaskRunner(this, 8, callback, false));
    }

    /**
     * Delays a food search by 500 ms. Each call overwrites lastSearchTime and passes its own stamp
     * to the posted FoodSearchTask, so every task holds the time of the call that scheduled it.
     * The Handler is tied to the calling thread's looper, so this must be called from a looper
     * thread.
     */
    public final void scheduleSearch(String query, boolean selectSources) {
        searchSource = 9;
        resultHeaderLayout.setVisibility(View.GONE);
        long time = lastSearchTime = System.currentTimeMillis();
        new Handler().postDelayed(new FoodSearchTask(this, time, query, selectSources), 500L);
    }

    /**
     * Shows adjustment sections only while the calculator is enabled. The split spinners need
     * non-pump therapy, the dual-wave section needs dual wave forced or preferred, exercise needs
     * its button activated, and sickness needs its preference.
     */
    public final void updateAdjustmentVisibility(boolean animate) {
        boolean enabled = calculatorEnabled;
        boolean pump = PreferenceHelper.isTherapyPump();
        bolusDelaySpinner.setVisibility(enabled && !pump ? View.VISIBLE : View.GONE);
        maxSplitsSpinner.setVisibility(enabled && !pump ? View.VISIBLE : View.GONE);
        if (animate) {
            beginTransition(adjustmentsLayout);
        }
        dualWaveLayout.setVisibility(enabled && (forceDualWave || PreferenceHelper.prefs.getBoolean("pref_calc_dualwave", false))
                ? View.VISIBLE : View.GONE);
        exerciseLayout.setVisibility(enabled && exerciseButton.isActivated() ? View.VISIBLE : View.GONE);
        sicknessLayout.setVisibility(enabled
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_calc_sickness", false)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Raises or lowers the pending counter and never lets it go below zero. Brackets can nest: two
     * opens need two closes before calculateInsulin runs again.
     */
    public final void adjustPendingUpdates(boolean subtract) {
        pendingUpdates = subtract ? pendingUpdates - 1 : pendingUpdates + 1;
        if (pendingUpdates < 0) {
            pendingUpdates = 0;
        }
    }

    /**
     * Opens the source picker. The dialog is handed to each source holder after show() returns, so
     * the holders can refer to the dialog that is open.
     */
    public final void showSourcesDialog() {
        ProfileTaskRunner edamam = this.edamamSource;
        MultiPurposeHolder fatSecret = this.fatSecretSource;
        ActionRunner usda = this.usdaSource;
        MultiTypeHolder bedca = this.bedcaSource;
        CalculatorDialogCallback listener = new CalculatorDialogCallback(this);
        AlertDialog dialog = new FoodSourceDialog(this, edamam, fatSecret, usda, bedca, listener).show(false, false);
        edamam.data = dialog;
        fatSecret.payload = dialog;
        usda.arg = dialog;
        bedca.primary = dialog;
    }

    /**
     * Source code 6 first loads servings under a progress dialog; every other food opens the
     * serving picker at once, with an ActionHandler using action 12 receiving the choice.
     */
    public final void addSelectedFood(Food food, Serving serv, boolean suggestBolus) {
        if (food.external_source_code == 6) {
            UiHelper.showProgressTask(this, new ServingLoadTask(this, food, serv, suggestBolus),
                    getString(2131887811, sourceName), getString(2131887720));
        } else {
            ServingPicker.show(this, -1.0F, food, serv, suggestBolus, new ActionHandler(this, 12, food, serv));
        }
    }

    /**
     * Shows the empty-results area and exactly the chosen outside source view; the choice defaults
     * to 1. Source 1 also needs the quota mode to be 1 or 3, otherwise no source view shows.
     */
    public final void updateSourceVisibility() {
        SharedPreferences sharedPrefs = PreferenceHelper.prefs;
        int selExternalSource = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("PREF_EXTERNAL_SOURCE_ON_FOOD_SCREEN", 1);

        emptyResultsLayout.setVisibility(View.VISIBLE);
        sourcesLayout.setVisibility(View.GONE);

        int searchMode = PreferenceHelper.getEdamamQuota();
        edamamView.setVisibility((searchMode != 1 && searchMode != 3) || selExternalSource != 1 ? View.GONE : View.VISIBLE);
        fatSecretView.setVisibility(selExternalSource == 2 ? View.VISIBLE : View.GONE);
        usdaView.setVisibility(selExternalSource == 3 ? View.VISIBLE : View.GONE);
        bedcaView.setVisibility(selExternalSource != 4 ? View.GONE : View.VISIBLE);
    }

    /**
     * While transitionRunning is set, further calls return without starting another animation;
     * TransitionEndCallback receives the activity when the animation ends.
     */
    public final void beginTransition(ViewGroup group) {
        if (transitionRunning) {
            return;
        }
        transitionRunning = true;
        UiHelper.animateLayoutChange(group, new TransitionEndCallback(this));
    }

    /**
     * Opens LogEntryActivity with the values, notes and optional bolus, then finishes this screen.
     * Earlier bullet and "‼" lines in the notes are stripped and rebuilt from the current foods,
     * the bolus summary, the adjustments, active insulin and the chosen trend arrow. With
     * includeBolus, the normal dose is converted by adjustedUnits and sent as text. The extended
     * dose and its duration are sent only for pump therapy.
     */
    public final void launchLogEntry(boolean includeBolus) {
        Intent intent = new Intent(this, LogEntryActivity.class);
        // When the screen was opened to return a result, the log screen starts in a new task and
        // keeps no history.
        if (BaseActivity.returnsResult) {
            intent.setAction("com.garrotix.action.ACTION_RETURN_RESULT");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LogEntryExtras entry = this.entryData;
        entry.writeToIntent(intent);
        if (BaseActivity.returnsResult) {
            intent.putExtra("isActivityForResult", true);
        }

        // The field contents are sent as CharSequence extras, so blank fields arrive as empty
        // text.
        intent.putExtra("Glucose", glucoseEdit.getText());
        intent.putExtra("Carbs", carbsEdit.getText());
        intent.putExtra("Prots", proteinsEdit.getText());
        intent.putExtra("Fats", fatsEdit.getText());
        intent.putExtra("Cals", "" + totalCalories);

        if (includeBolus) {
            float normalBolusInsulin = StatsEngine.instance.adjustedUnits(getEntryTime(), normalBolus);
            if (!(normalBolusInsulin > 0.0F)) {
                normalBolusInsulin = 0;
            }

            int precision = PreferenceHelper.getDosePrecisionDigits();
            intent.putExtra("bolus", normalBolusInsulin <= 0 ? "0" : AppUtils.formatFloat(normalBolusInsulin, true, precision));
            if (PreferenceHelper.isTherapyPump()) {
                intent.putExtra("extendedBolus", !(extendedBolus <= 0) ? AppUtils.formatFloat(extendedBolus, true, precision) : "0");
                // The duration is turned into minutes and matched against a string array; 3 hours
                // looks up "180".
                String minutes = "" + extendedBolusHours * 60;
                int exBolusPos = AppUtils.findStringIndexInArray(getResources(), 2130903056, minutes);
                intent.putExtra("extendedBolusSel", extendedBolus <= 0 ? 0 : exBolusPos);
            }
            TimeSegments split = this.bolusSplit;
            if (split != null) {
                intent.putExtra("EXTRA_BOLUS_SPLIT", split);
            }
        }

        ArrayList<IngredientDetails> foods = this.selectedFoods;
        intent.putExtra("CalcSelectedFood", new IngredientSnapshot(foods, foodTotals));
        // CallbackRunner runs on its own thread, and only when foods are selected.
        if (foods.size() > 0) {
            new Thread(new CallbackRunner(this, 12)).start();
        }

        StringBuilder ingredientNotesBuilder = new StringBuilder();
        // Each selected food becomes a bullet line such as "•name serving (12.5g);", separated by
        // newlines.
        for (IngredientDetails selectedItem : foods) {
            String selectedItemText = selectedItem.getDisplayName() + " " + selectedItem.getServingDisplay();
            String carbs = AppUtils.formatFloat(selectedItem.getTotalCarb(), true, 1);
            ingredientNotesBuilder.append(ingredientNotesBuilder.length() > 0 ? "\n" : "")
                    .append("\u2022").append(selectedItemText)
                    .append(" (").append(carbs).append("g);");
        }
        String ingredientNotes = ingredientNotesBuilder.toString();

        String existingNotesText;

        if (entry.notes != null) {
            existingNotesText = entry.notes.toString().trim();
        } else {
            existingNotesText = "";
        }

        // Bullet and "‼" lines are removed because this method writes them itself, which keeps
        // repeated visits from duplicating them.
        if (!existingNotesText.isEmpty()) {
            // Remove lines starting with "•"
            existingNotesText = existingNotesText.replaceAll("(?m)^\u2022.+?$", "");

            // Collapse repeated newlines
            existingNotesText = existingNotesText.replaceAll("(?m)\\n+", "\n");

            existingNotesText = existingNotesText.trim();

            // Remove lines starting with "‼"
            existingNotesText = existingNotesText.replaceAll("(?m)^\u203c.+?$", "");

            existingNotesText = existingNotesText.trim();

            // Combine remaining notes and updated ingredient notes
            entry.notes = !existingNotesText.isEmpty()
                    ? existingNotesText + "\n" + ingredientNotes
                    : ingredientNotes;
        } else {
            entry.notes = ingredientNotes;
        }
        // The bolus summary, and then the adjustment lines, are appended only when a summary
        // exists.
        if (!calculationNotes.isEmpty()) {
            final String alertsMessage = entry.notes != null && !entry.notes.toString().isEmpty()
                    ? entry.notes + "\n" + calculationNotes : calculationNotes;
            if (!adjustmentNotes.isEmpty()) {
                entry.notes = alertsMessage + "\n" + adjustmentNotes;
            } else {
                entry.notes = alertsMessage;
            }
        }
        // Active insulin is added as "‼label: 1.25", using the first two slots with two decimals.
        if (iob[0] > 0 || iob[1] > 0) {
            String insulinText = "\u203c" + getString(2131886123) + ": "
                    + String.format("%.02f", Float.valueOf(iob[0] + iob[1]));
            entry.notes = entry.notes != null && !entry.notes.toString().isEmpty()
                    ? entry.notes + "\n" + insulinText : insulinText;
        }

        int selectedArrowIndex = -1;
        for (int index = 0; index < activeArrows.length; index++) {
            View arrow = activeArrows[index];
            if (arrow != null && arrow.isActivated()) {
                selectedArrowIndex = index;
                break;
            }
        }

        if (selectedArrowIndex != -1) {
            String arrowSymbol = "";
            int cgmSelectedPosition = cgmArrowSelection.getSelection();

            // The activated position is mapped through the current CGM row to an arrow id, and
            // each id becomes its arrow character; an unknown id leaves the symbol empty.
            switch (arrowLayouts[cgmSelectedPosition][selectedArrowIndex]) {
                case 2131297008:
                    arrowSymbol = "\u2193";
                    break;
                case 2131297009:
                    arrowSymbol = "\u2198";
                    break;
                case 2131297010:
                    arrowSymbol = "\u2193\u2193";
                    break;
                case 2131297011:
                    arrowSymbol = "\u2193\u2193\u2193";
                    break;
                case 2131297015:
                    arrowSymbol = "\u2191";
                    break;
                case 2131297016:
                    arrowSymbol = "\u2197";
                    break;
                case 2131297017:
                    arrowSymbol = "\u2191\u2191";
                    break;
                case 2131297018:
                    arrowSymbol = "\u2191\u2191\u2191";
                    break;
                default:
                    break;
            }
            String cgmSelectedInfo = getString(2131886589) + ": " + arrowSymbol;
            entry.notes = entry.notes != null && !entry.notes.toString().isEmpty()
                    ? entry.notes + "\n" + cgmSelectedInfo : cgmSelectedInfo;
        }

        intent.putExtra("notes", entry.notes);

        startActivity(intent);
        finish();
    }

    /**
     * Reads the launch mode from the intent. CALCULATE_BOLUS shows the calculator and forces dual
     * wave. CALCULATE_BOLUS_INTERNAL shows the calculator only. Any other intent with extras takes
     * showFood and showCalculator from them. Unlike onCreate, it does not set returnsResult.
     */
    public final void readIntentAction() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase("com.garrotix.action.CALCULATE_BOLUS")) {
                showFood = false;
                showCalculator = true;
                forceDualWave = true;
                return;
            }
            if (action != null && action.equalsIgnoreCase("com.garrotix.action.CALCULATE_BOLUS_INTERNAL")) {
                showFood = false;
                showCalculator = true;
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                showFood = extras.getBoolean("showFood", true);
                showCalculator = extras.getBoolean("showCalculator", false);
            }
        }
    }

    /**
     * Both the calculator and food panels show the same title and details.
     */
    public final void setResultTexts(String[] resultTexts) {
        Spanned textTitle = UiHelper.toSpanned(resultTexts[0]);
        Spanned textMessage = UiHelper.toSpanned(resultTexts[1]);

        bolusTitle.setText(textTitle);
        bolusDetailsText.setText(textMessage);
        foodBolusTitle.setText(textTitle);
        foodBolusDetailsText.setText(textMessage);
    }

    /**
     * Adds one ingredient with the given quantity. Its nutrients go into foodTotals in the order
     * calories, fat, carbs, proteins, and into the field totals in the order carbs, fat, protein,
     * calories, which also triggers a recalculation.
     */
    public final void addIngredient(Food food, Serving serving, float componentQuantity) {
        String name = food.name;
        IngredientDetails details = new IngredientDetails();
        details.food = food;
        details.serving = serving;
        details.ingredient = new Ingredient();
        details.ingredient.component_quantity = componentQuantity;
        float totalFat = details.getTotalFat();
        float totalCarb = details.getTotalCarb();
        float protein = details.getProtein();
        float calories = details.getCalories();
        addTotals(calories, totalFat, totalCarb, protein);
        selectedFoods.add(details);
        updateTotals(totalCarb, totalFat, protein, calories);
    }

    /**
     * The format arguments are fat, carbs, proteins, calories, taken from foodTotals slots 1, 2, 3
     * and 0.
     */
    public final void refreshTotalsText() {
        String totals = getString(2131886494, AppUtils.formatFloat(foodTotals[1], true, 1),
                AppUtils.formatFloat(foodTotals[2], true, 1), AppUtils.formatFloat(foodTotals[3], true, 1),
                AppUtils.formatFloat(foodTotals[0], true, 1));
        calculatorTotalsTitle.setText(UiHelper.toSpanned(totals + "<br/><small><font color=\"#aaaaaa\">"
                + getString(2131887854) + "</font></small>"));
        foodTotalsTitle.setText(UiHelper.toSpanned(totals + "<br/><small><font color=\"#aaaaaa\">"
                + getString(2131887854) + "</font></small>"));
    }

    /**
     * cgmArrowViewMap must already hold every arrow id, so this can only run after onCreate.
     */
    public final void updateCgmArrows(boolean animate) {
        // The container for all arrows; it is hidden when no CGM type is chosen.
        View arrowLayout = (RelativeLayout) findViewById(2131297014);

        if (animate) {
            beginTransition(screenArea);
        }

        int selectedPosition = cgmArrowSelection.getSelection();

        // First, hide all arrows on the layout.
        for (int arrow : arrowIds) {
            // Every arrow is deactivated as well as hidden, so an old selection cannot carry over
            // to the new layout.
            ImageView img = cgmArrowViewMap.get(arrow);
            img.setVisibility(View.GONE);
            img.setActivated(false);
        }

        // Nothing selected: hide the layout and stop.
        if (selectedPosition == 0) {
            // activeArrows keeps its old entries here, but all views were just deactivated, so the
            // trend scans in calculateInsulin and launchLogEntry find none.
            arrowLayout.setVisibility(View.GONE);
            updateTotals(0f, 0f, 0f, 0f);
            return;
        }

        arrowLayout.setVisibility(View.VISIBLE);

        // Show the arrows configured for the selection and remember them by position
        int[] arrangements = arrowLayouts[selectedPosition];
        // Positions follow the row, so activeArrows index i lines up with trendValues[i].
        for (int index = 0; index < arrangements.length; index++) {
            int resourceId = arrangements[index];
            if (resourceId == 0) {
                activeArrows[index] = null;
                continue;
            }
            activeArrows[index] = cgmArrowViewMap.get(resourceId);
            activeArrows[index].setVisibility(View.VISIBLE);
        }

        // and recalculate!
        updateTotals(0f, 0f, 0f, 0f);
    }

    @Override
    public final String getScreenName() {
        return "CalculatorActivity";
    }

    /**
     * Refreshes through postCallback after food or full syncs; other events are ignored.
     */
    @Override
    public final void onSyncResult(String event) {
        if ("SYNCED_FOOD".equals(event) || "SYNCED_ALL".equals(event)) {
            postCallback(null);
        }
    }

    /**
     * Handles returns from the food picker (9003), the editor (1), speech input (8001) and the
     * barcode scanner (9001, 9002, 9004); every result is also passed to the superclass. Editor
     * results add a new food at the top, replace every entry with the same input_id, or remove the
     * first match for a deleted food; a food both new and deleted changes nothing.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 9003 returns food details to open in the editor.
        if (requestCode == 9003 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            openFoodEditor(new Gson().fromJson(extras.getString("EXTRA_FOOD_DETAILS"), FoodDetails.class), null);
        }

        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            boolean deleteFood = extras.getBoolean("food_deleted", false);
            boolean newFood = extras.getBoolean("new_food", false);

            FoodDetails foodDetails = new Gson().fromJson(extras.getString("EXTRA_FOOD_DETAILS"), FoodDetails.class);
            foodDetails.isDetailsRetrieved = true;

            ArrayList<FoodDetails> results = this.foodResults;
            if (!deleteFood) {
                if (newFood) {
                    results.add(0, foodDetails);
                } else {
                    for (int index = 0; index < results.size(); index++) {
                        if (results.get(index).food.input_id == foodDetails.food.input_id) {
                            results.set(index, foodDetails);
                        }
                    }
                }
            } else if (!newFood) {
                int foundIndex = -1;
                for (int index = 0; index < results.size(); index++) {
                    if (results.get(index).food.input_id == foodDetails.food.input_id) {
                        foundIndex = index;
                        break;
                    }
                }
                if (foundIndex != -1) {
                    results.remove(foundIndex);
                }
            }

            postCallback(null);
        }

        // The first recognized phrase becomes the search text.
        if (requestCode == 8001 && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            searchEdit.setText(matches.get(0));
        }

        if (requestCode == 9002 || requestCode == 9001 || requestCode == 9004) {
            // The scanner reports success as result code 0; code 16 and missing data both show the
            // same message.
            if (resultCode == 0) {
                Barcode barcode = null;
                if (data != null) {
                    barcode = (Barcode) data.getParcelableExtra("Barcode");
                } else {
                    UiHelper.showToast(this, getString(2131886347));
                }
                if (barcode != null) {
                    int searchSourceCode;
                    // The request code maps back to the source: 9001 gives 7, 9004 gives 6, and
                    // anything else gives 9.
                    if (requestCode == 9001) {
                        searchSourceCode = 7;
                    } else if (requestCode == 9004) {
                        searchSourceCode = 6;
                    } else {
                        searchSourceCode = 9;
                    }
                    String query = barcode.displayValue;
                    resultHeaderLayout.setVisibility(View.GONE);
                    // Source 9 searches all sources with lookup mode 0, source 6 uses an
                    // ActionHandler with the query, and source 7 uses lookup mode 1.
                    if (searchSourceCode == 9) {
                        AnalyticsUtils.logSourceSelected(this, FoodSource.DIABETES_M);
                        UiHelper.showProgressTask(this, new BarcodeLookupTask(this, query, 0),
                                getString(2131887811, "all sources"), getString(2131887720));
                    } else {
                        if (searchSourceCode == 6) {
                            sourceName = "Edamam";
                            UiHelper.showProgressTask(this, new ActionHandler(this, query), getString(2131887811, sourceName),
                                    getString(2131887720));
                        }
                        if (searchSourceCode == 7) {
                            sourceName = "FatSecret";
                            UiHelper.showProgressTask(this, new BarcodeLookupTask(this, query, 1),
                                    getString(2131887811, sourceName), getString(2131887720));
                        }
                    }
                }
            } else if (resultCode == 16) {
                UiHelper.showToast(this, getString(2131886347));
            } else {
                UiHelper.showToast(this, "Error: " + CommonStatusCodes.getStatusCodeString(resultCode));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds every view, listener and source holder, restores stored adjustments and registers the
     * arrow views. The calculator is enabled only when the therapy is not pills and the advisor is
     * on. CALCULATE_BOLUS also sets the shared static returnsResult flag, which later launches
     * keep seeing. Values that depend on preferences are applied in onResume.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        calculatorEnabled = !PreferenceHelper.isTherapyPills() && PreferenceHelper.isBolusAdvisorEnabled();

        setTitle(getResources().getString(!calculatorEnabled ? 2131887791 : 2131886495));

        setContentLayout(2131492912);
        // The menu's button hands a pending outside action's result back to its caller.
        new TimeSpanController().bindViews(this);

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase("com.garrotix.action.CALCULATE_BOLUS")) {
                BaseActivity.returnsResult = true;
                showFood = false;
                showCalculator = true;
            } else if (action != null && action.equalsIgnoreCase("com.garrotix.action.CALCULATE_BOLUS_INTERNAL")) {
                showFood = false;
                showCalculator = true;
            }
        }

        UiHelper.dpToPx(5.0F, getResources());

        ViewGroup group = (ViewGroup) findViewById(2131296542);
        screenArea = group;
        // The global layout listener is added only once per instance.
        if (!layoutListenerAdded) {
            this.layoutRoot = group;
            group.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            layoutListenerAdded = true;
        }

        LinearLayout layout = (LinearLayout) findViewById(2131296540);
        profileWarningText = (TextView) findViewById(2131296503);
        UiHelper.styleClickableField(this, profileWarningText, null, 2131231459);

        foodListView = (ListView) findViewById(2131296466);
        warningListTitle = (TextView) findViewById(2131296471);
        foodListView.setOnItemClickListener(new AdapterItemClickListener(this, 1));
        foodAdapter = new FoodListAdapter(this, foodResults, new CallbackDispatcher(this, 7));
        foodListView.setAdapter(foodAdapter);

        CalculatorClickListener toggleListener = new CalculatorClickListener(this, 11);
        dualWaveLayout = findViewById(2131296550);
        dualWaveButton = (ChoiceButton) findViewById(2131296903);
        dualWaveButton.setOnClickListener(toggleListener);
        exerciseLayout = findViewById(2131296478);
        exerciseButton = (ChoiceButton) findViewById(2131296897);
        exerciseButton.setOnClickListener(toggleListener);
        sicknessLayout = findViewById(2131296563);
        sicknessButton = (ChoiceButton) findViewById(2131297830);
        sicknessButton.setOnClickListener(toggleListener);
        glucoseInput = (DataInputFragment) findViewById(2131296470);
        glucoseInput.setIcon(2131230860);
        carbsInput = (DataInputFragment) findViewById(2131296464);
        carbsInput.setIcon(2131230890);
        PreferenceHelper.getCarbohydratesUnit().equals("GRAMS");
        portionPickerButton = (ImageButton) findViewById(2131296543);
        portionPickerButton.setOnClickListener(new CalculatorClickListener(this, 16));

        proteinsInput = (DataInputFragment) findViewById(2131296472);
        fatsInput = (DataInputFragment) findViewById(2131296469);
        caloriesInput = (DataInputFragment) findViewById(2131296463);
        percentageBolusInput = (DataInputFragment) findViewById(2131296465);
        bolusDelaySpinner = (DataInputSpinnerFragment) findViewById(2131296467);
        maxSplitsSpinner = (DataInputSpinnerFragment) findViewById(2131296468);

        exerciseTimingSpinner = (DataInputSpinnerFragment) findViewById(2131296479);
        exerciseAdjustmentInput = (DataInputFragment) findViewById(2131296474);
        sicknessAdjustmentInput = (DataInputFragment) findViewById(2131296562);

        ChoiceButton timingSpinner = exerciseTimingSpinner.getSpinnerView();
        exerciseTimingSpinner.setValidEntries(getResources().getStringArray(2130903046));
        timingSpinner.setSelection(0);
        timingSpinner.setOnClickListener(new CalculatorChoiceClickListener(this, timingSpinner, 2));

        exerciseIntensitySpinner = (DataInputSpinnerFragment) findViewById(2131296477);
        ChoiceButton intensitySpinner = exerciseIntensitySpinner.getSpinnerView();
        exerciseIntensitySpinner.setValidEntries(getResources().getStringArray(2130903045));
        intensitySpinner.setSelection(0);
        intensitySpinner.setOnClickListener(new CalculatorChoiceClickListener(this, intensitySpinner, 3));

        exerciseLengthSpinner = (DataInputSpinnerFragment) findViewById(2131296473);
        ChoiceButton lengthSpinner = exerciseLengthSpinner.getSpinnerView();
        exerciseLengthSpinner.setValidEntries(getResources().getStringArray(2130903044));
        lengthSpinner.setSelectionWithSuffix(0, getString(2131888032));
        lengthSpinner.setOnClickListener(new CalculatorChoiceClickListener(this, lengthSpinner, 4));

        // The adjustment inputs start from stored preference values, before their text watchers
        // are attached.
        int exerciseAdj = preferences.getInt("CALCULATOR_EXERCISE_ADJUSTMENT", 0);
        exerciseAdjustmentInput.getEditTextView().setText("" + exerciseAdj);
        int sicknessAdj = preferences.getInt("CALCULATOR_SICKNESS_ADJUSTMENT", 0);
        sicknessAdjustmentInput.getEditTextView().setText("" + sicknessAdj);

        ((EditText) exerciseAdjustmentInput.getInputView()).addTextChangedListener(new CalculatorTextWatcher(this, 7));
        ((EditText) sicknessAdjustmentInput.getInputView()).addTextChangedListener(new CalculatorTextWatcher(this, 8));

        bolusDelaySpinner.setValidEntries(getResources().getStringArray(2130903059));
        maxSplitsSpinner.setValidEntries(getResources().getStringArray(2130903061));

        exerciseTimingSpinner.setValidEntries(getResources().getStringArray(2130903046));
        exerciseIntensitySpinner.setValidEntries(getResources().getStringArray(2130903045));
        exerciseLengthSpinner.setValidEntries(getResources().getStringArray(2130903044));

        exerciseIntensityHint = (TextView) findViewById(2131296476);

        adjustmentHelpButton = (TextView) findViewById(2131296475);
        adjustmentHelpButton.setOnClickListener(new CalculatorClickListener(this, 24));

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The split spinners restore their stored selections and report clicks with actions 0 and
        // 1.
        ChoiceButton delaySpinner = bolusDelaySpinner.getSpinnerView();
        bolusDelaySpinner.setValidEntries(getResources().getStringArray(2130903059));
        delaySpinner.setSelection(settings.getInt("CALCULATOR_BOLUS_DELAY", 0));
        delaySpinner.setOnClickListener(new CalculatorChoiceClickListener(this, delaySpinner, 0));

        ChoiceButton splitsSpinner = maxSplitsSpinner.getSpinnerView();
        maxSplitsSpinner.setValidEntries(getResources().getStringArray(2130903061));
        splitsSpinner.setSelection(settings.getInt("CALCULATOR_MAX_SPLITS", 0));
        splitsSpinner.setOnClickListener(new CalculatorChoiceClickListener(this, splitsSpinner, 1));

        bolusHint = (TextView) findViewById(2131296450);
        warningLayout = (LinearLayout) findViewById(2131296558);
        warningSoundCheck = (CheckBox) findViewById(2131296559);
        warningText = (TextView) findViewById(2131296556);
        warningTitle = (ChoiceButton) findViewById(2131296557);
        foodWarningLayout = (LinearLayout) findViewById(2131296978);
        foodWarningSoundCheck = (CheckBox) findViewById(2131296979);
        foodWarningText = (TextView) findViewById(2131296976);
        foodWarningTitle = (ChoiceButton) findViewById(2131296977);
        bolusDetailsText = (TextView) findViewById(2131296552);
        bolusTitle = (ChoiceButton) findViewById(2131296554);
        foodBolusDetailsText = (TextView) findViewById(2131296553);
        foodBolusTitle = (ChoiceButton) findViewById(2131296555);
        calculatorTotalsTitle = (ChoiceButton) findViewById(2131296538);
        foodTotalsTitle = (ChoiceButton) findViewById(2131296539);
        CalculatorClickListener totalsToggleListener = new CalculatorClickListener(this, 0);
        calculatorTotalsTitle.setOnClickListener(totalsToggleListener);
        foodTotalsTitle.setOnClickListener(totalsToggleListener);

        totalsLayout = findViewById(2131296462);
        TextView proteinsText = (TextView) findViewById(2131296459);
        TextView fatsText = (TextView) findViewById(2131296460);
        TextView carbsText = (TextView) findViewById(2131296461);
        carbsLayout = findViewById(2131296561);
        glucoseEdit = (EditText) glucoseInput.getInputView();
        // Each nutrient field has its own watcher action, 0 to 4; the bolus percentage uses 5,
        // search 6, and the adjustments 7 and 8.
        glucoseEdit.addTextChangedListener(new CalculatorTextWatcher(this, 0));
        carbsEdit = (EditText) carbsInput.getInputView();
        carbsEdit.addTextChangedListener(new CalculatorTextWatcher(this, 1));
        fatsEdit = (EditText) fatsInput.getInputView();
        fatsEdit.addTextChangedListener(new CalculatorTextWatcher(this, 2));
        proteinsEdit = (EditText) proteinsInput.getInputView();
        proteinsEdit.addTextChangedListener(new CalculatorTextWatcher(this, 3));
        caloriesEdit = (EditText) caloriesInput.getInputView();
        caloriesEdit.addTextChangedListener(new CalculatorTextWatcher(this, 4));
        percentageBolusEdit = (EditText) percentageBolusInput.getInputView();
        percentageBolusEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        percentageBolusEdit.addTextChangedListener(new CalculatorTextWatcher(this, 5));
        searchEdit = (EditText) findViewById(2131296981);
        searchEdit.addTextChangedListener(new CalculatorTextWatcher(this, 6));
        infoCloseButton = (ImageView) findViewById(2131296443);
        infoCloseButton.setOnClickListener(new CalculatorClickListener(this, 1));
        infoCloseButton.setVisibility(View.VISIBLE);

        resultHeaderLayout = findViewById(2131296487);
        itemsFoundHeader = (TextView) findViewById(2131296969);
        itemsFoundHeader.setOnClickListener(new CalculatorClickListener(this, 2));
        itemsFoundHeader.setVisibility(View.GONE);

        resultExtrasLayout = findViewById(2131296569);
        showTimestamp = false;
        timestampToggle = (ImageView) findViewById(2131296570);
        timestampToggle.setOnClickListener(new CalculatorClickListener(this, 3));
        showDescription = false;
        descriptionToggle = (ImageView) findViewById(2131296494);
        descriptionToggle.setOnClickListener(new CalculatorClickListener(this, 4));
        showCalories = false;
        caloriesToggle = (ImageView) findViewById(2131296545);
        caloriesToggle.setOnClickListener(new CalculatorClickListener(this, 5));
        showEstimates = false;
        estimatesToggle = (ImageView) findViewById(2131296551);
        estimatesToggle.setOnClickListener(new CalculatorClickListener(this, 6));
        voiceHolder = findViewById(2131296982);
        voiceHolder.setOnClickListener(new CalculatorClickListener(this, 7));

        ChoiceButton button = (ChoiceButton) findViewById(2131296966);
        portionWarningButton = button;
        // The alignment rule is removed and the padding cleared on the portion warning text.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.m_textView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        button.m_textView.setLayoutParams(params);
        button.requestLayout();
        portionWarningButton.m_textView.setPadding(0, 0, 0, 0);
        View textView = portionWarningButton.getTextView();
        if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            textView.setBackground(ContextCompat.getDrawable(textView.getContext(), 2131230928));
        } else {
            textView.setBackgroundDrawable(ContextCompat.getDrawable(textView.getContext(), 2131230928));
        }
        portionWarningButton.setOnClickListener(new CalculatorClickListener(this, 8));

        View imbVoiceRecognition = findViewById(2131296571);
        imbVoiceRecognition.setOnClickListener(new CalculatorClickListener(this, 9));
        // With no speech recognizer installed, the voice button is dimmed to 77 of 255 and
        // disabled.
        if (getPackageManager().queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).size()
                == 0) {
            ((ImageView) imbVoiceRecognition).getDrawable().setAlpha(77);
            imbVoiceRecognition.setEnabled(false);
        }

        nightscoutButton = (ImageView) findViewById(2131296480);
        nightscoutButton.setOnClickListener(new CalculatorClickListener(this, 10));
        nightscoutButton.setVisibility(View.VISIBLE);

        fendariaButton = (ImageView) findViewById(2131296530);
        fendariaButton.setOnClickListener(new CalculatorClickListener(this, 12));
        fendariaButton.setVisibility(View.VISIBLE);

        urlButton = (TextView) findViewById(2131296497);
        urlButton.setOnClickListener(new CalculatorClickListener(this, 13));
        urlButton.setVisibility(View.GONE);

        // The source holders are created before the views that are bound to them below.
        this.edamamSource = new ProfileTaskRunner(this);
        this.fatSecretSource = new MultiPurposeHolder(this);
        this.usdaSource = new ActionRunner(this, 7);
        this.bedcaSource = new MultiTypeHolder(this);

        CalculatorClickListener servingListener = new CalculatorClickListener(this, 14);
        FoodEdamamView edamam = (FoodEdamamView) findViewById(2131296483);
        edamamView = edamam;
        ProfileTaskRunner edamamData = this.edamamSource;
        edamam.applyListener(servingListener);
        edamam.nutritionData = edamamData;
        edamam.compactTopView.setOnClickListener(new FoodSourceClickListener(edamam, edamamData, 0));
        edamam.compactBottomView.setOnClickListener(new FoodSourceClickListener(edamam, edamamData, 1));
        edamamView.setCompactView(false);

        sourcesLayout = findViewById(2131296482);
        emptyResultsLayout = findViewById(2131296983);
        emptyStateView = (TextView) findViewById(com.garrotix.R.id.food_empty_state);

        ((TextView) findViewById(2131296970)).setOnClickListener(new CalculatorClickListener(this, 15));

        fatSecretView = (FoodFatsecretView) findViewById(2131296484);
        fatSecretView.bindHandlers(this.fatSecretSource, servingListener);

        FoodUSDAView usda = (FoodUSDAView) findViewById(2131296486);
        usdaView = usda;
        ActionRunner usdaData = this.usdaSource;
        usda.applyListener(servingListener);
        usda.source = usdaData;

        FoodBEDCAView bedca = (FoodBEDCAView) findViewById(2131296481);
        bedcaView = bedca;
        MultiTypeHolder bedcaData = this.bedcaSource;
        bedca.applyListener(servingListener);
        bedca.foodData = bedcaData;

        adjustmentsLayout = (LinearLayout) findViewById(2131296549);
        foodLayout = findViewById(2131296511);
        readIntentAction();

        foodBolusDetailsText.setOnClickListener(new ResultClickListener());

        warningTitle.setExpanded(false);

        warningSoundCheck.setChecked(PreferenceHelper.prefs.getBoolean("PREF_CALCULATOR_WARNING_SOUND_ENABLED", true));
        foodWarningSoundCheck.setChecked(PreferenceHelper.prefs.getBoolean("PREF_CALCULATOR_WARNING_SOUND_ENABLED", true));
        ToggleListener soundListener = new ToggleListener(this, 2);
        warningSoundCheck.setOnCheckedChangeListener(soundListener);
        foodWarningSoundCheck.setOnCheckedChangeListener(soundListener);

        warningTitle.setOnClickListener(new CalculatorClickListener(this, 17));

        foodWarningTitle.setExpanded(false);
        foodWarningTitle.setOnClickListener(new CalculatorClickListener(this, 18));

        // The expanded state of both result titles comes from CALCULATOR_PREFS and defaults to
        // expanded.
        bolusTitle.setExpanded(getSharedPreferences("CALCULATOR_PREFS", Context.MODE_PRIVATE)
                .getBoolean("PREF_IS_RESULT_EXPANDED", true));
        bolusTitle.setOnClickListener(new CalculatorClickListener(this, 19));
        bolusDetailsText.setOnClickListener(new CalculatorClickListener(this, 20));
        foodBolusTitle.setExpanded(getSharedPreferences("CALCULATOR_PREFS", Context.MODE_PRIVATE)
                .getBoolean("PREF_IS_RESULT_FOOD_EXPANDED", true));
        foodBolusTitle.setOnClickListener(new CalculatorClickListener(this, 21));
        foodBolusDetailsText.setOnClickListener(new CalculatorClickListener(this, 22));

        cgmArrowSelection = (ChoiceButton) findViewById(2131296595);
        cgmArrowSelection.setSelectionList(getResources().getStringArray(2130903051));
        cgmArrowSelection.setTitle(getString(2131886590));
        cgmArrowSelection.setSelection(0);
        cgmArrowSelection.setOnClickListener(new CalculatorClickListener(this, 23));

        // Every arrow view is registered in cgmArrowViewMap by id and hidden until updateCgmArrows
        // shows it.
        for (int imbId : arrowIds) {
            ImageView imb = (ImageView) findViewById(imbId);
            imb.setVisibility(View.GONE);
            imb.setOnClickListener(new ClickDispatcher(11, this, imb));
            cgmArrowViewMap.put(imbId, imb);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131623937, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Replaces the stored intent, so later getIntent calls, including in onStart, see the new one,
     * then rereads the launch mode.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntentAction();
    }

    /**
     * Handles the panel toggle, clear data and log entry items. Every path that reaches the end
     * returns false, including handled items.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case 2131296546:
                if (showFood) {
                    showFood = false;
                    showCalculator = true;
                } else {
                    showFood = true;
                    showCalculator = false;
                }
                updateViewVisibility(true);
                invalidateOptionsMenu();
                break;

            // Clear data zeroes every total and field and drops the foods and the split. A new
            // foodTotals array is set, then addTotals with zeros refreshes the totals text.
            case 2131296547: {
                Float zero = 0.0F;
                totalCarbs = 0f;
                totalProteins = 0f;
                totalFats = 0f;
                totalCalories = 0f;
                totalBolus = 0f;
                glucoseEdit.setText("");
                carbsEdit.setText("");
                fatsEdit.setText("");
                proteinsEdit.setText("");
                caloriesEdit.setText("");
                selectedFoods.clear();
                bolusSplit = null;

                foodTotals = new float[]{0f, 0f, 0f, 0f};
                addTotals(zero, zero, zero, zero);

                invalidateOptionsMenu();
                break;
            }

            // If a positive dose is suggested, a three-button dialog asks how to log it; otherwise
            // the entry is logged without a bolus.
            case 2131296548: {
                float bolusInsulin = StatsEngine.instance.adjustedUnits(getEntryTime(), normalBolus);
                if (PreferenceHelper.isBolusAdvisorEnabled() && (bolusInsulin > 0 || extendedBolus > 0)) {
                    UiHelper.showThreeButtonDialog(this, getString(2131886467), getString(2131886459),
                            new CalculatorDialogCallback(this), getString(2131888083), getString(2131888084));
                    break;
                }
                launchLogEntry(false);
                break;
            }

            default:
                break;
        }
        return false;
    }

    /**
     * The toggle item shows the action that switches to the other panel, and only while the
     * calculator is enabled. With both or neither panel shown, it is hidden.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(2131296546);
        if (showFood && !showCalculator) {
            item.setIcon(ContextCompat.getDrawable(this, 2131231123));
            item.setTitle(2131886495);
            item.setVisible(calculatorEnabled);
        } else if (showCalculator && !showFood) {
            item.setIcon(ContextCompat.getDrawable(this, 2131231134));
            item.setTitle(2131886499);
            item.setVisible(calculatorEnabled);
        } else {
            item.setVisible(false);
        }

        clearDataActionView = menu.findItem(2131296547).getActionView();

        return true;
    }

    /**
     * Restores selected foods and their totals from the saved snapshot; addTotals with zeros then
     * refreshes the totals text.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        IngredientSnapshot foodSnapshot = (IngredientSnapshot) savedInstanceState.getSerializable("CalcSelectedFood");
        selectedFoods.clear();

        if (foodSnapshot != null) {
            selectedFoods.addAll(foodSnapshot.ingredients);
            foodTotals = foodSnapshot.nutrientValues;
        }

        addTotals(0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Refreshes the screen from preferences and the database, then recalculates. The order
     * matters. The root layout is set before super.onResume, and field setup runs inside a pending
     * bracket. The CGM choice is applied before the arrows and totals are refreshed, resumedOnce
     * is set only after the glucose prefill, and the keyboard listener is replaced rather than
     * stacked. Any throwable is rethrown unchanged.
     */
    @Override
    public final void onResume() {
        try {
            // previousNotes always starts with the bullet prefix, which ingredientNotes looks for.
            String activityTitlePrefix = "\u2022" + getString(2131886533) + ": ";
            String notes = this.calculationNotes;
            if (notes != null && notes.startsWith(activityTitlePrefix)) {
                previousNotes = this.calculationNotes;
            } else {
                previousNotes = activityTitlePrefix + this.calculationNotes;
            }

            // In landscape without the calculator, the alternate root is shown and the main root
            // is hidden.
            if (UiHelper.isLandscape(this)) {
                View pv = findViewById(2131296441);
                View hv = findViewById(2131296975);
                if (!calculatorEnabled) {
                    pv.setVisibility(View.GONE);
                    hv.setVisibility(View.VISIBLE);
                    setRootLayout(2131296975);
                    screenArea.requestLayout();
                } else {
                    pv.setVisibility(View.VISIBLE);
                    hv.setVisibility(View.GONE);
                    setRootLayout(2131296441);
                }
            } else {
                setRootLayout(2131296441);
            }

            super.onResume();
            updateViewVisibility(false);

            EntryStore database = EntryStore.getInstance(this);
            Integer zero = 0;
            TaggedHolder count = new TaggedHolder(false);
            count.value = zero;
            // The window is seven days, since 7 × 24 × 60 × 60 × 1000 = 604800000 ms.
            long since = System.currentTimeMillis() - 604800000L;
            Date legalSince = new Date(since);

            averageBolus = database.getAverageBolus(legalSince, true, count);
            recentBolusCount = (Integer) count.value;

            // The SQL sums squared differences from the weekly mean, over boluses that were not
            // deleted and came with any nutrient, inside the window for the current user.
            String bolusExpression = "(bolus + extended_bolus - " + averageBolus + ")";
            String bolusDeviationQuery = "SELECT COUNT(_id), SUM(" + bolusExpression + "*" + bolusExpression
                    + ") FROM entries_table WHERE deleted IS NULL AND (bolus>0 OR extended_bolus>0) AND (carbs>0 OR proteins>0 OR fats>0) AND entry_datetime >= "
                    + legalSince.getTime() + EntryStore.andUserFilter();
            database.ensureOpen();
            Cursor cursor = null;
            float deviation;
            try {
                cursor = database.database.rawQuery(bolusDeviationQuery, null);
                cursor.moveToFirst();
                count.value = cursor.getInt(0);
                float sumOfSquares = cursor.getFloat(1);
                // Sample standard deviation of the meal boluses
                deviation = ((Integer) count.value).intValue() < 2 ? 0.0F
                        : (float) Math.sqrt(sumOfSquares / (((Integer) count.value).intValue() - 1));
            } catch (Exception e) {
                e.toString();
                deviation = 0.0F;
            } finally {
                EntryStore.closeCursor(cursor);
            }
            bolusDeviation = deviation;

            String datePattern = PreferenceHelper.getDateFormat();
            Calendar calendar = Calendar.getInstance();
            AppUtils.setStartOfDay(calendar);
            long today = calendar.getTimeInMillis();

            database.getAverageBolus(new Date(today), false, count);
            int countToday = (Integer) count.value;

            boolean entryCalculatorOn = resumedOnce;

            Resources res = getResources();

            boolean isMmol = PreferenceHelper.getGlucoseUnit().equals("mmol/L");

            profileWarningText.setVisibility(PreferenceHelper.isProfileIncomplete(this) ? View.VISIBLE : View.GONE);

            adjustPendingUpdates(false);

            glucoseInput.setLabel(res.getString(2131887153));
            glucoseInput.setSuffix(PreferenceHelper.getGlucoseUnit());
            glucoseInput.setHint(isMmol ? "00.0" : "000");
            // The input uses the number class, with the decimal flag added only for mmol/L.
            glucoseInput.setInputType((isMmol ? 8192 : 0) | 2);
            glucoseInput.setInputBackgroundColor(ContextCompat.getColor(this, 2131099669));

            // The latest glucose reading is filled in only for a new entry on the first resume,
            // when it is at most 15 minutes (900000 ms) old and the field is empty.
            if (entryData.entryId == -1L && !entryCalculatorOn) {
                LogEntry lastGlucose = EntryStore.getInstance(this).getLatestGlucoseEntry(PreferenceHelper.isIncludeSensorData());
                if (lastGlucose != null && System.currentTimeMillis() - lastGlucose.timestamp <= 900000L
                        && glucoseEdit.getText().toString().isEmpty()) {
                    boolean mgdl = PreferenceHelper.isGlucoseUnitMgDl();
                    float lastValue = lastGlucose.glucose;
                    if (mgdl) {
                        lastValue = StatsEngine.toMgDl(lastValue);
                    }
                    glucoseEdit.setText(isMmol ? AppUtils.formatFloat(lastValue, true, 1) : "" + (int) lastValue);
                }
            }

            carbsInput.setLabel(res.getString(2131887151));
            carbsInput.setSuffix(PreferenceHelper.getCarbsUnitLabel(true, true));
            carbsInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            carbsInput.setHint("000.00");

            proteinsInput.setLabel(res.getString(2131887154));
            proteinsInput.setSuffix(res.getString(2131886521));
            proteinsInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            proteinsInput.setHint("000.00");

            fatsInput.setLabel(res.getString(2131887152));
            fatsInput.setSuffix(res.getString(2131886521));
            fatsInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            fatsInput.setHint("000.00");

            caloriesInput.setLabel(res.getString(2131887150));
            caloriesInput.setSuffix(res.getString(2131888089));
            caloriesInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            caloriesInput.setHint("0000.00");

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            // With the calculator on, the adjustment controls are shown and their labels, hints,
            // correction percentage and exercise defaults are loaded; otherwise they are hidden.
            if (calculatorEnabled) {
                dualWaveButton.setVisibility(View.VISIBLE);
                exerciseButton.setVisibility(View.VISIBLE);
                sicknessButton.setVisibility(View.VISIBLE);
                bolusHint.setVisibility(View.VISIBLE);
                percentageBolusEdit.setVisibility(View.VISIBLE);
                percentageBolusInput.setVisibility(View.VISIBLE);
                bolusDelaySpinner.setVisibility(View.VISIBLE);
                maxSplitsSpinner.setVisibility(View.VISIBLE);

                dualWaveButton.setChecked(forceDualWave || PreferenceHelper.prefs.getBoolean("pref_calc_dualwave", false));
                dualWaveButton.setText(getString(2131886492));

                exerciseButton.setChecked(false);
                exerciseButton.setText(getString(2131886485));

                sicknessButton.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("pref_calc_sickness", false));
                sicknessButton.setText(getString(2131886500));

                percentageBolusInput.setLabel(res.getString(2131887147));
                percentageBolusInput.setSuffix("%");
                percentageBolusInput.setHint("\u00b1000");

                bolusDelaySpinner.setLabel(getString(2131887241));
                bolusDelaySpinner.setSuffix("");
                maxSplitsSpinner.setLabel(getString(2131887252));
                maxSplitsSpinner.setSuffix("");

                String[] s = PreferenceHelper.getBolusTypeNames(this);
                bolusHint.setText(UiHelper.toSpanned("<small>"
                        + getString(2131887148, "<b>" + s[0] + "</b>", "<b>" + s[1] + "</b>", "<b>" + s[3] + "</b>")
                        + "</small>"));
                nbsbCorrection = settings.getFloat("CALCULATOR_NBSBCORRECTION", 0.0F);
                percentageBolusEdit.setText(nbsbCorrection != 0.0F ? "" + (int) nbsbCorrection : "");

                exerciseTimingSpinner.setLabel(res.getString(2131887071) + ":");
                exerciseIntensitySpinner.setLabel(res.getString(2131886488) + ":");
                exerciseLengthSpinner.setLabel(res.getString(2131886486) + ":");
                exerciseAdjustmentInput.setLabel(res.getString(2131886487) + ":");
                exerciseAdjustmentInput.setSuffix("%");
                exerciseAdjustmentInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                exerciseAdjustmentInput.setHint("000");

                updateExerciseSelection();

                sicknessAdjustmentInput.setLabel(res.getString(2131886501) + ":");
                sicknessAdjustmentInput.setSuffix("%");
                sicknessAdjustmentInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                sicknessAdjustmentInput.setHint("000");
            } else {
                dualWaveButton.setVisibility(View.GONE);
                exerciseButton.setVisibility(View.GONE);
                sicknessButton.setVisibility(View.GONE);
                bolusHint.setVisibility(View.GONE);
                percentageBolusEdit.setVisibility(View.GONE);
                percentageBolusInput.setVisibility(View.GONE);
                bolusDelaySpinner.setVisibility(View.GONE);
                maxSplitsSpinner.setVisibility(View.GONE);
            }

            adjustPendingUpdates(true);

            timestampToggle.setActivated(showTimestamp);
            descriptionToggle.setActivated(showDescription);
            caloriesToggle.setActivated(showCalories);
            estimatesToggle.setActivated(showEstimates);

            updateSourceVisibility();

            res.getBoolean(2131034112);
            // The CGM type is read from a per-user key and selects the arrow row; updateCgmArrows
            // then recalculates.
            int cgmType = PreferenceManager.getDefaultSharedPreferences(this).getInt("" + PreferenceHelper.getUserScopedKey("CGM_TYPE"), 0);
            cgmArrowSelection.setSelection(cgmType);

            updateCgmArrows(false);

            addTotals(0f, 0f, 0f, 0f);

            updateTotals(0, 0, 0, 0);

            resumedOnce = true;

            UiHelper.applySettings(this);

            updateAdjustmentVisibility(false);

            UiHelper.applyTextScale(screenArea, PreferenceHelper.getFontScale());

            postCallback(null);

            if (keyboardListener != null) {
                screenArea.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
            }
            keyboardListener = new KeyboardLayoutListener(this, 0);
            screenArea.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        } catch (Throwable thrown) {
            // rethrowUnchecked throws the same throwable, whether checked or not, without wrapping
            // it.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The selection is saved under the same key that onRestoreInstanceState and onStart read.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("CalcSelectedFood", new IngredientSnapshot(selectedFoods, foodTotals));
    }

    /**
     * Applies the values passed in the intent once. After they are read, the intent is marked
     * consumed, so later starts skip them. The fields are written inside a pending bracket and the
     * values are added to foodTotals. If the intent carries a snapshot, it then replaces both the
     * foods and foodTotals.
     */
    @Override
    public final void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.getBoolean("consumed", false)) {
                    return;
                }

                LogEntryExtras entry = this.entryData;
                entry.readFromBundle(extras, false);

                adjustPendingUpdates(false);
                glucoseEdit.setText(entry.glucose);
                carbsEdit.setText(entry.carbs);
                proteinsEdit.setText(entry.proteins);
                fatsEdit.setText(entry.fats);
                caloriesEdit.setText(entry.calories);
                adjustPendingUpdates(true);

                if (entry.calories != null) {
                    AppUtils.parseLocalizedFloat(entry.calories.toString());
                }

                float calories = entry.calories != null ? AppUtils.parseLocalizedFloat(entry.calories.toString()) : 0f;
                float fats = entry.fats != null ? AppUtils.parseLocalizedFloat(entry.fats.toString()) : 0f;
                float carbs = entry.carbs != null ? AppUtils.parseLocalizedFloat(entry.carbs.toString()) : 0f;
                float proteins = entry.proteins != null ? AppUtils.parseLocalizedFloat(entry.proteins.toString()) : 0f;
                addTotals(calories, fats, carbs, proteins);

                IngredientSnapshot snapshot = (IngredientSnapshot) extras.getSerializable("CalcSelectedFood");
                if (snapshot != null) {
                    selectedFoods.clear();
                    selectedFoods.addAll(snapshot.ingredients);
                    foodTotals = snapshot.nutrientValues;
                    addTotals(0f, 0f, 0f, 0f);
                }
            }
            intent.putExtra("consumed", true);
        }
    }

    @Override
    public final void onKeyboardHidden() {
        // Each layout pass reports the keyboard, and with the calculator panel shown
        // updateViewVisibility toggles views and asks for another pass: act on a change only.
        if (keyboardShown) {
            keyboardShown = false;
            updateViewVisibility(false);
        }
    }

    /**
     * Takes a reading that is nonzero, at most five minutes (300000 ms) from now and arrives while
     * the glucose field is empty. Its warning is appended to the notes once, or starts empty notes
     * with a trailing newline. A new entry also adopts the reading's sync id and time.
     */
    @Override
    public final void onGlucoseReceived(long syncSourceId, long glucoseTime, float glucose, String glucoseWarning) {
        if (glucose != 0.0F && Math.abs(System.currentTimeMillis() - glucoseTime) <= 300000L
                && glucoseEdit.getText().toString().isEmpty()) {
            glucoseEdit.setText(AppUtils.formatDisplayValue(glucose));
            glucoseInput.highlightInput(2131099669, 2131099670, 3);

            LogEntryExtras entry = this.entryData;
            if (entry.notes != null && entry.notes.length() != 0) {
                if (entry.notes != null && !entry.notes.toString().contains(glucoseWarning)) {
                    entry.notes = entry.notes + "\n" + glucoseWarning;
                }
            } else {
                entry.notes = glucoseWarning + "\n";
            }

            if (entry.entryId == -1L) {
                entry.entryId = syncSourceId;
                entry.entryTime = glucoseTime;
            }
        }
    }

    /**
     * Acts only on the first report after the keyboard appears.
     */
    @Override
    public final void onKeyboardHeightChanged(int height) {
        if (!keyboardShown) {
            keyboardShown = true;
            updateViewVisibility(false);
        }
    }

    /**
     * T is inferred at the call site as an unchecked type, so the compiler accepts the throw. The
     * cast is not checked at run time, so the original throwable propagates unchanged, and the
     * RuntimeException return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Reaches the superclass base context for the static accessors.
     */
    private Context superGetBaseContext() {
        return super.getBaseContext();
    }

    /** Set when the search runs against one chosen outside source instead of all of them. */
    public boolean usingPrivateSearch = false;

    /** Text over the empty food list: a searching note while a query is active, else the hint. */
    public TextView emptyStateView;

    /** Foods loaded so far by the paged outside-source search; page 0 resets it. */
    public int foodResultCount = 0;

    /** Tone for the bolus warning, reused and released when the screen is destroyed. */
    private ToneGenerator warningTone;

    /**
     * The tone generator is released before super.onDestroy and set to null.
     */
    @Override
    public final void onDestroy() {
        if (warningTone != null) {
            warningTone.release();
            warningTone = null;
        }
        super.onDestroy();
    }
}
