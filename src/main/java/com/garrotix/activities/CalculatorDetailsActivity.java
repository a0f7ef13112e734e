/*
 * Shows an HTML page that explains how an insulin bolus was calculated, using values passed in the
 * launching intent. On each resume, loadDetails reads the extras, mainly the float array
 * "calculation_data". It fills a raw HTML template from resources by token and placeholder
 * replacement, then loads the page into the WebView. The finished page is cached in html.
 * onNewIntent clears that cache so the next resume rebuilds from the new intent. The save and
 * restore callbacks carry the page across recreation, so a restored activity skips the rebuild.
 */
package com.garrotix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.insulin.PreferenceHelper;
import com.garrotix.R;
import com.garrotix.utils.ActivityTracker;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

/**
 * The activity holds no calculation state of its own. Everything it shows comes from getIntent()
 * or from the cached html string.
 */
public class CalculatorDetailsActivity extends Activity {
    TextView titleView;
    WebView webView;
    TextView closeView;

    /**
     * Root view of the popup, which is passed to applyTextScale whenever the page is built or
     * refreshed.
     */
    View layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same key string as the recreateIfLanguageChanged call in onResume, so keep the
        // two in step if the key changes.
        UiHelper.applyLanguage(this, "CalculatorDetailsActivity");

        setContentView(R.layout.calculator_details_popup);

        layout = findViewById(R.id.calculator_details_layout);

        setTitle(R.string.explanation_title);

        titleView = (TextView) findViewById(R.id.calculator_details_title);
        titleView.setText(R.string.explanation_title);

        webView = (WebView) findViewById(R.id.calculator_details_web_view);

        closeView = (TextView) findViewById(R.id.calculator_details_close);
        // The close label simply ends the activity through close().
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop so the tracker sees matching start and stop calls.
        ActivityTracker.activityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.activityStopped(this);
    }

    /**
     * Note the argument order: the value is printed first and the label goes into an italic
     * subscript. For example, subscriptLabel("target", "5.5") gives "5.5<sub><i>target</i></sub>".
     */
    String subscriptLabel(String label, String value) {
        return value + "<sub><i>" + label + "</i></sub>";
    }

    /**
     * Builds the page only when html is null. The intent must carry "calculation_data" with at
     * least 14 entries, because indices 0 to 13 are read. Index 0 is used as the carb ratio, 1 as
     * sensitivity, 2 as the signed correction insulin, 3 as the insulin result, 4 as SB, 6 to 8 as
     * CU, FPU and CU share, and 9 as NB.
     */
    void loadDetails(Intent intent) {
        // When the page is cached, only the view scale is reapplied. The fsTEXT size baked into
        // the page is not recomputed here.
        if (html != null) {
            // The page is already built; only refresh it.
            webView.invalidate();

            UiHelper.applyTextScale(layout, PreferenceHelper.getFontScale());
        } else {
            float target = PreferenceHelper.getTargetGlucose();
            String targetS = AppUtils.formatNumber(target);

            float glucose = intent.getFloatExtra("calculation_glucose", 0.0f);
            // A missing or zero glucose extra is shown as the target. For example, with target 5.5
            // and no glucose, the correction text below takes the third branch, which prints the ≤
            // form.
            if (glucose == 0)
                glucose = target;

            float t_carbs = intent.getFloatExtra("calculation_carbs", 0);
            float t_protein = intent.getFloatExtra("calculation_proteins", 0);
            float t_fats = intent.getFloatExtra("calculation_fats", 0);

            float NBSBcorrection = intent.getFloatExtra("calculation_NBSBcorrection", 0);

			// [10] - IOB
			// [11] - IOB_Carbs
			// [12] - IOB_Corrections
			// [13] - Correction ratio
            float [] data = intent.getFloatArrayExtra("calculation_data");

            float IOB = data[10];
            float IOB_Carbs = data[11];
            float IOB_Corrections = data[12];
            float correction = data[13];

            String IOBs = AppUtils.formatTrimmed(IOB, 2);
            String IOB_Carbss = AppUtils.formatTrimmed(IOB_Carbs, 2);
            String IOB_Correctionss = AppUtils.formatTrimmed(IOB_Corrections, 2);
            String corrections = AppUtils.formatTrimmed(correction, 2);

			// results
            String insulin = AppUtils.formatTrimmed(data[3], 2);
            String extraInsulinUnits = " " + getString(R.string.insulin_IU);

            // The dual-wave preference picks between two templates. new String(bytes) decodes them
            // with the platform default charset.
            byte[] bytes = AppUtils.readRawResource(this, PreferenceHelper.isDualWaveEnabled() ? R.raw.calculator_dualwave_details_view : R.raw.calculator_standard_details_view);
            StringBuilder template = new StringBuilder(new String(bytes));

            AppUtils.replaceTokens(template, "dCU", AppUtils.toHtml(getString(R.string.calculator_details_dCU)), true);
            AppUtils.replaceTokens(template, "dFPU", AppUtils.toHtml(getString(R.string.calculator_details_dFPU)), true);
            AppUtils.replaceTokens(template, "dCU_perc", AppUtils.toHtml(getString(R.string.calculator_details_dCU_perc)), true);

            // @BEGIN add IOBs
            AppUtils.replaceTokens(template, "dIOB", "IOB", true);
            AppUtils.replaceTokens(template, "dIOBcarb", "IOBcarb", true);
            AppUtils.replaceTokens(template, "dIOBcorr", "IOBcorr", true);

            // The definition texts go through replacePlaceholder, a different helper from the
            // replaceTokens calls around them.
            AppUtils.replacePlaceholder(template, "IOBDef", AppUtils.toHtml(getString(R.string.calculator_details_IOBdef)));
            AppUtils.replacePlaceholder(template, "IOBcarbDef", AppUtils.toHtml(getString(R.string.calculator_details_IOBcarbDef)));
            AppUtils.replacePlaceholder(template, "IOBcorrDef", AppUtils.toHtml(getString(R.string.calculator_details_IOBcorrDef)));
            // @END

            AppUtils.replaceTokens(template, "dRatio", AppUtils.toHtml(getString(R.string.calculator_details_dRatio)), true);
            AppUtils.replaceTokens(template, "dSensitivity", AppUtils.toHtml(getString(R.string.calculator_details_dSensitivity)), true);
            AppUtils.replaceTokens(template, "dTarget", AppUtils.toHtml(getString(R.string.calculator_details_dTarget)), true);
            AppUtils.replaceTokens(template, "dGlucose", AppUtils.toHtml(getString(R.string.calculator_details_dGlucose)), true);
            AppUtils.replaceTokens(template, "dCarbohydrates", AppUtils.toHtml(getString(R.string.calculator_details_dCarbohydrates)), true);
            AppUtils.replaceTokens(template, "dProteins", AppUtils.toHtml(getString(R.string.calculator_details_dProteins)), true);
            AppUtils.replaceTokens(template, "dFats", AppUtils.toHtml(getString(R.string.calculator_details_dFats)), true);

            AppUtils.replaceTokens(template, "dNormalBolus", AppUtils.toHtml(getString(R.string.bolus_type_normal)), true);
            AppUtils.replaceTokens(template, "dSquareBolus", AppUtils.toHtml(getString(R.string.bolus_type_square)), true);
            AppUtils.replaceTokens(template, "dTotalBolus", AppUtils.toHtml(getString(R.string.total_bolus)), true);

            AppUtils.replaceTokens(template, "dCorrection", AppUtils.toHtml(getString(R.string.label_NBSBcorrectionS)), true);

            // The description is formatted with the fourth entry (index 3) of the bolus type
            // names.
            AppUtils.replaceTokens(template, "descriptionText", AppUtils.toHtml(getString(R.string.calculator_details_descriptionText, PreferenceHelper.getBolusTypeNames(this)[3])), true);
            AppUtils.replaceTokens(template, "algorithmCaption", AppUtils.toHtml(getString(R.string.calculator_details_algorithmCaption)), true);
            AppUtils.replaceTokens(template, "inputCaption", AppUtils.toHtml(getString(R.string.calculator_details_inputCaption)), true);
            AppUtils.replaceTokens(template, "calculationCaption", AppUtils.toHtml(getString(R.string.calculator_details_calculationCaption)), true);

            // The font size is the integer resource times the font scale, truncated to int. For
            // example, 14 * 1.3 = 18.2 becomes 18.
            AppUtils.replaceTokens(template, "fsTEXT", "" + (int) (getResources().getInteger(R.integer.stats_fsTEXT) * PreferenceHelper.getFontScale()), true);
            AppUtils.replaceTokens(template, "sLABEL", "" + getResources().getInteger(R.integer.stats_sLABEL), true);

            AppUtils.replaceTokens(template, "IOB", "" + IOBs + extraInsulinUnits, true);
            AppUtils.replaceTokens(template, "IOBcarb", "" + IOB_Carbss + extraInsulinUnits, true);
            AppUtils.replaceTokens(template, "IOBcorr", "" + IOB_Correctionss + extraInsulinUnits, true);

            // The ratio and the glucose below are joined as raw floats, so 10 shows as "10.0".
            // Sensitivity and target go through formatNumber instead.
            AppUtils.replaceTokens(template, "ratio", "" + data[0], true);
            AppUtils.replaceTokens(template, "sensitivity", AppUtils.formatNumber(data[1]) + " " + PreferenceHelper.getGlucoseUnit(), true);
            AppUtils.replaceTokens(template, "glucoseTarget", "" + targetS + " " + PreferenceHelper.getGlucoseUnit(), true);
            AppUtils.replaceTokens(template, "glucose", "" + glucose + " " + PreferenceHelper.getGlucoseUnit(), true);

            AppUtils.replaceTokens(template, "totalCarbs", "" + t_carbs, true);
            AppUtils.replaceTokens(template, "totalProteins", "" + t_protein, true);
            AppUtils.replaceTokens(template, "totalFats", "" + t_fats, true);

            // Carbs divided by the ratio: 60 / 10 gives "6". A ratio of 0 makes this float
            // division yield Infinity, or NaN when carbs are also 0, rather than throwing.
            AppUtils.replaceTokens(template, "totalInsulin", "" + AppUtils.formatTrimmed(t_carbs / data[0], 2), true);

            // Sign and magnitude are placed separately. For example, data[2] = -1.25 gives " - "
            // and "1.25", so the template reads "- 1.25".
            String sign = data[2] < 0 ? " - " : " + ";
            AppUtils.replaceTokens(template, "sign", sign, true);
            String correctionInsulin = AppUtils.formatTrimmed(Math.abs(data[2]), 2);
            AppUtils.replaceTokens(template, "correctionInsulin", correctionInsulin, true);

            // The shown result is data[3] + data[4]. For example, 3.2 + 1.5 gives "4.7" plus the
            // unit label.
            float extraInsulin = data[3] + data[4];
            AppUtils.replaceTokens(template, "result", "" + AppUtils.formatTrimmed(extraInsulin, 2) + extraInsulinUnits, true);
			// Explain how the correction was derived from glucose, target and IOB
            String extraInsulinDetails;
            // There are three cases. If glucose is above target and correction is below IOB_Carbs,
            // the text shows the correction as 0, or as minus IOBcorr when that is nonzero. If
            // glucose is above target and correction is at least IOB_Carbs, it shows correction
            // minus IOB. Otherwise it shows correction minus IOBcorr. For example, glucose 9,
            // target 6, correction 2 and IOB_Carbs 3 take the first case.
            if (glucose > target && correction < IOB_Carbs) {
                extraInsulinDetails = subscriptLabel("glucose", "" + glucose) + " &gt; " + subscriptLabel("target", "" + target) + " AND "
                        + subscriptLabel("correction", "" + corrections) + " &lt; " + subscriptLabel("IOBcarb", "" + IOB_Carbss) + "<br/>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;&rarr; correction = " +
                        ((IOB_Corrections == 0) ? "0" : "-" + subscriptLabel("IOBcorr", "" + IOB_Correctionss));
            } else if (glucose > target && correction >= IOB_Carbs){ 
                extraInsulinDetails = subscriptLabel("glucose", "" + glucose) + " &gt; " + subscriptLabel("target", "" + target) + " AND "
                        + subscriptLabel("correction", "" + corrections) + " &ge; " + subscriptLabel("IOBcarb", "" + IOB_Carbss) + "<br/>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;&rarr; correction = "
                        + subscriptLabel("correction", "" + corrections) +
                        " - " + subscriptLabel("IOB", "" + IOBs)
                        + " = " 
                        + sign + correctionInsulin;

            } else {
                extraInsulinDetails = subscriptLabel("glucose", "" + glucose) + " &le; " + subscriptLabel("target", "" + target) + ""
                        + "</br>&nbsp;&nbsp;&nbsp;&nbsp;&rarr; correction = "
                        + subscriptLabel("correction", "" + corrections) + " - " +  subscriptLabel("IOBcorr", "" + IOB_Correctionss)
                        + " = " 
                        + sign + correctionInsulin;
            }
            
            AppUtils.replaceTokens(template, "CorrectionDetails", extraInsulinDetails, true);

            // Stays empty unless data[3] is negative, so the CarbCorrectionDetails token is then
            // filled with nothing.
            String carbCorrectionMessage = "";
            // For example, data[3] = -0.5 with ratio 10 gives 5, which is rounded for the message.
            // The below-target string also receives the target and the glucose unit.
            float totalCorrection = Math.abs(data[3]) * data[0];
            String bolusS = AppUtils.formatTrimmed(Math.abs(data[3]), 2);
            String prefix = subscriptLabel("bolus", "" + bolusS) + " * " + subscriptLabel("ratio", AppUtils.formatNumber(data[0]));
            if (data[3] < 0 && glucose < target) {
                carbCorrectionMessage = AppUtils.toHtml(getString(R.string.carb_correction_message_below_details,
                        insulin, "" + Math.round(totalCorrection), targetS, PreferenceHelper.getGlucoseUnit(), "<br/>&rarr;", prefix)) + "<br/><br/>";
            } else if (data[3] < 0 && glucose >= target) {
                carbCorrectionMessage = AppUtils.toHtml(getString(R.string.carb_correction_message_above_details,
                        insulin, "" + Math.round(totalCorrection), "<br/>&rarr;", prefix)) + "<br/><br/>";
            }
            AppUtils.replaceTokens(template, "CarbCorrectionDetails", carbCorrectionMessage, true);

            float CU = data[6];
            float FPU = data[7];
            float CU_Perc = data[8];

            String CUs = AppUtils.formatTrimmed(CU, 2);
            String FPUs = AppUtils.formatTrimmed(FPU, 2);
            String CU_Percs = AppUtils.formatTrimmed(CU_Perc, 2);

            // Turns a percentage into a fraction: 20 becomes "0.2".
            String NBSBcorrections = AppUtils.formatTrimmed(NBSBcorrection / 100.0f, 2);
            // Ten divided by the ratio. For example, ratio 12 gives about 0.83.
            String IRFactors = AppUtils.formatTrimmed(10.0f / data[0], 2);
            // The NB and SB numbers shown after "=" in the formulas come straight from data[9] and
            // data[4]. They are not computed from the factors printed next to them.
            String NBs = AppUtils.formatTrimmed(data[9], 2);
            String NBcorrs = AppUtils.formatTrimmed(data[3], 2);
            String SBs = AppUtils.formatTrimmed(data[4], 2);

            AppUtils.replaceTokens(template, "NBCorr", NBcorrs, true);
            AppUtils.replaceTokens(template, "CU", CUs, true);
            AppUtils.replaceTokens(template, "FPU", FPUs, true);
            AppUtils.replaceTokens(template, "CU_perc", CU_Percs, true);
            AppUtils.replaceTokens(template, "IRFactor", IRFactors, true);
            AppUtils.replaceTokens(template, "NB/SB_correction", NBSBcorrections, true);
            AppUtils.replaceTokens(template, "NB", NBs, true);
            AppUtils.replaceTokens(template, "SB", SBs, true);

            String dCU_Perc = subscriptLabel(getString(R.string.calculator_details_dCU_perc), CU_Percs);
            String dCU = subscriptLabel(getString(R.string.calculator_details_dCU), CUs);
            String dFPU = subscriptLabel(getString(R.string.calculator_details_dFPU), FPUs);
            // This subscript label is a literal and is not taken from the string resources.
            String dNB_SB_corr = subscriptLabel("NB/SB corr", NBSBcorrections);

            // For a CU share from 0.2 to 0.8, NB is shown as reduced by (1 - corr). SB is shown as
            // increased by (1 + corr), but only when FPU is at least 1. Above 0.8, only NB is
            // given and SB is 0. Below 0.2, NB is 0 and SB depends on FPU alone. For example, CU
            // share 0.5 with FPU 1.5 takes the first case and prints the SB formula.
            if (CU_Perc >= 0.2 && CU_Perc <= 0.8) {
                AppUtils.replacePlaceholder(template, "CaseDescription", dCU_Perc + " >= 0.2 AND  " + dCU_Perc + " <= 0.8");
                AppUtils.replacePlaceholder(template, "NBFormula", dCU + " * " + subscriptLabel("IRfactor", "" + IRFactors) + " * (1 - " + dNB_SB_corr + ")" + " = <b>" + NBs + extraInsulinUnits + "</b>");

                if (FPU < 1.0f) {
                    AppUtils.replacePlaceholder(template, "SBFormula", "<b>" + "0" + extraInsulinUnits + "</b>");
                } else {
                    AppUtils.replacePlaceholder(template, "SBFormula", dFPU + " * " + subscriptLabel("IRfactor", "" + IRFactors) + " * (1 + " + dNB_SB_corr + ")" + " = <b>" + SBs + extraInsulinUnits + "</b>");
                }
            } else {
                if (CU_Perc > 0.8) {
                    AppUtils.replacePlaceholder(template, "CaseDescription", dCU_Perc + " > 0.8");
                    AppUtils.replacePlaceholder(template, "NBFormula", dCU + " * " + subscriptLabel("IRfactor", "" + IRFactors) + " = <b>" + NBs + extraInsulinUnits + "</b>");
                    // Unlike the other zero cases, this one has no unit label.
                    AppUtils.replacePlaceholder(template, "SBFormula", "<b>" + "0" + "</b>");
                }
                else {
                    AppUtils.replacePlaceholder(template, "CaseDescription", dCU_Perc + " < 0.2");
                    AppUtils.replacePlaceholder(template, "NBFormula", "<b>" + 0 + extraInsulinUnits + "</b>");

                    if (FPU < 1.0f) {
                        AppUtils.replacePlaceholder(template, "SBFormula", "<b>" + "0" + extraInsulinUnits + "</b>");
                    } else {
                        AppUtils.replacePlaceholder(template, "SBFormula", dFPU + " * " + subscriptLabel("IRfactor", "" + IRFactors) + " = <b>" + SBs + extraInsulinUnits + "</b>");
                    }
                }
            }

            // The duration is 0h when FPU is below 1 or the CU share is above 0.8. Otherwise it
            // rises with FPU: 3h for 1 to 2, 4h for 2 to 3, 5h for 3 to 4, and 8h from 4 up. For
            // example, FPU 2.5 with CU share 0.5 gives 4h.
            if (FPU < 1.0) {
                AppUtils.replacePlaceholder(template, "TDescription", dFPU + " < 1.0");
                // The duration text goes through replaceTokens, while its description goes through
                // replacePlaceholder.
                AppUtils.replaceTokens(template, "TFormula", "<b>0h</b>", true);
            } else {
                if (CU_Perc > 0.8) {
                    AppUtils.replacePlaceholder(template, "TDescription", dCU_Perc + " > 0.8");
                    AppUtils.replaceTokens(template, "TFormula", "<b>0h</b>", true);
                } else {
                    if (FPU >= 1.0f && FPU < 2.0) {
                        AppUtils.replacePlaceholder(template, "TDescription", dFPU + " &ge; 1" + " AND " + dFPU + " < 2.0");
                        AppUtils.replaceTokens(template, "TFormula", "<b>3h</b>", true);
                    } else if (FPU >= 2.0f && FPU < 3.0) {
                        AppUtils.replacePlaceholder(template, "TDescription", dFPU + " &ge; 2" + " AND " + dFPU + " < 3.0");
                        AppUtils.replaceTokens(template, "TFormula", "<b>4h</b>", true);
                    } else if (FPU >= 3.0f && FPU < 4.0) {
                        AppUtils.replacePlaceholder(template, "TDescription", dFPU + " &ge; 3" + " AND " + dFPU + " < 4.0");
                        AppUtils.replaceTokens(template, "TFormula", "<b>5h</b>", true);
                    } else {
                        AppUtils.replacePlaceholder(template, "TDescription", dFPU + " &ge; 4");
                        AppUtils.replaceTokens(template, "TFormula", "<b>8h</b>", true);
                    }
                }
            }

            // Caching the page here makes later resumes take the refresh-only branch until
            // onNewIntent clears it.
            html = template.toString();

            // The old content is replaced by a blank page before the new HTML is loaded with a
            // dummy base URL.
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL("ignored://ignored", html, "text/html", "UTF-8", null);

            UiHelper.applyTextScale(layout, PreferenceHelper.getFontScale());
        }
    }

    protected void close() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Preferences are initialized before loadDetails because the build reads target, units,
        // font scale and bolus settings from PreferenceHelper.
        UiHelper.recreateIfLanguageChanged(this, "CalculatorDetailsActivity");
        PreferenceHelper.initialize(this, false);

        // Runs on every resume. With html cached, this only rescales the view.
        loadDetails(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Clearing the cache forces the next onResume to rebuild. setIntent makes the getIntent()
        // call there return this new intent instead of the first one.
        html = null;

        setIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the finished page under "view" so a recreated activity can show it without the
        // original extras being read again.
        outState.putString("view", html);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // If the key is absent, html becomes the empty string. Because that is not null,
            // loadDetails will then skip the rebuild.
            html = savedInstanceState.getString("view", "");

            webView.loadUrl("about:blank");
            // This path uses loadData without a base URL, unlike the build path.
            webView.loadData(html, "text/html", "UTF-8");
        }
    }

    /**
     * Holds the built page. Null means loadDetails must build it from the current intent.
     */
    private String html;
}
