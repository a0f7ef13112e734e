/*
 * Shows a nutrition breakdown for a food description that the user types or dictates, scaled by a
 * serving count. onCreate finds the views and passes clicks on the voice, clear, status and
 * example controls to EdamamButtonListener with codes 0 to 3. onResume runs a ProgressTask (code
 * 5) behind a loading dialog. showResult reads foodDetails, which this class reads but never
 * assigns, together with the serving count. It builds an HTML summary through toPerServing and
 * formatNutrientLine. Speech replies come back in onActivityResult, which appends the top phrase
 * to notesEdit and starts recognition again so dictation can go on.
 */
package com.garrotix.activities;

import tasks.ProgressTask;

import app.insulin.PreferenceHelper;
import com.garrotix.activities.BaseActivity;
import app.listeners.EdamamButtonListener;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.FoodServing;
import com.garrotix.fragments.DataInputFragment;

import java.util.ArrayList;
import java.util.List;

import text.StringBuilders;

public class EdamamAnalyzeActivity extends BaseActivity {

    // constants
    private static final int RESULT_SPEECH = 8001;

    // user interface
    public EditText notesEdit;
    public TextView statusText;
    public View progressView;
    public TextView resultView;
    public View bannerView;
    public TextView hintText;
    public View voiceButton;
    public View clearButton;


    // data
    public String queryText = "";
    public DataInputFragment amountInput;
    /**
     * Serving count parsed in showResult; toPerServing divides every nutrient value by it.
     */
    public float quantity;
    public FoodDetails foodDetails;

    /*
     *   A C T I V I T Y
     *
     */

    @Override
    public final String getScreenName() {
        return "EdamamAnalyzeActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.banner_edamam_analyze));
        setContentLayout(R.layout.activity_edamam);

        bannerView = findViewById(R.id.banner);

        // The example hint is hidden for English and Spanish and shown for every other language.
        findViewById(R.id.example).setVisibility(PreferenceHelper.getLanguage2().equalsIgnoreCase("en") || PreferenceHelper.getLanguage2().equalsIgnoreCase("es") ? View.GONE : View.VISIBLE);
        hintText = (TextView) findViewById(R.id.text_placeholder);

        amountInput = (DataInputFragment) findViewById(R.id.edamam_amount);
        amountInput.setIcon(R.drawable.icon_servings);
        amountInput.setLabel(getString(R.string.servings));
        amountInput.hideSuffix();
        amountInput.setHint("000");
        // Starts at one serving, so values are divided by 1 unless the user changes the count.
        amountInput.getEditTextView().setText("1");
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        notesEdit = (EditText) findViewById(R.id.edamam_notes);
        notesEdit.setHint(getString(R.string.agc_summary_notes));

        voiceButton = findViewById(R.id.voice_btn);
        voiceButton.setOnClickListener(new EdamamButtonListener(this, 0));

        final PackageManager pm = getPackageManager();
        // Asks the system which activities can handle a speech request; an empty list means no
        // recognizer is installed.
        final List<ResolveInfo> list = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        // Hiding the button keeps startSpeechRecognition from being started by it on devices that
        // could not answer the intent.
        if (list.size() == 0)
            voiceButton.setVisibility(View.GONE);

        clearButton = findViewById(R.id.clear_btn);
        clearButton.setOnClickListener(new EdamamButtonListener(this, 1));

        progressView = findViewById(R.id.progress);
        resultView = (TextView) findViewById(R.id.result);
        statusText = (TextView) findViewById(R.id.enter_text);
        statusText.setOnClickListener(new EdamamButtonListener(this, 2));
        TextView example1 = (TextView) findViewById(R.id.example_btn);
        example1.setOnClickListener(new EdamamButtonListener(this, 3));

        // set the font sizes
        UiHelper.applyTextScale(bannerView, PreferenceHelper.getFontScale());
    }

    @Override
    public final void onResume() {
        super.onResume();
        UiHelper.showProgressTask(this,
                new ProgressTask(this, 5),
                getString(R.string.loading_data),
                getString(R.string.please_wait));

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replies with other request codes or without data are ignored; only RESULT_OK replies are
        // read.
        if (requestCode == RESULT_SPEECH && data != null) {
            if (resultCode == RESULT_OK) {
                ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String t0 = notesEdit.getText().toString();
                // The newline goes in only when notes already exist, e.g. "" plus "apple" gives
                // "apple", and "apple" plus "rice" gives "apple\nrice". Only the first, top-ranked
                // result is used.
                t0 = StringBuilders.of(t0).append(t0.isEmpty() ? "" : "\n").append(text.get(0)).toString();
                notesEdit.setText(t0);
                // Puts the cursor after the appended text.
                notesEdit.setSelection(t0.length());

                // continue listening for more text
                startSpeechRecognition();
            }
        }
    }


    /*
     *   E V E N T S
     *
     */

    public final void startSpeechRecognition() {
        // One language code fills the language, preference and only-preference extras alike.
        String lang = PreferenceHelper.getLanguage2();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.label_speak_something));

        startActivityForResult(intent, RESULT_SPEECH);
    }

    /**
     * Renders foodDetails as HTML into resultView. Whether or not details exist, it hides the
     * progress view, shows the result view and relabels the status text.
     */
    public final void showResult() {
        String text;

        if (foodDetails != null) {
            quantity = AppUtils.parseLocalizedFloat(amountInput.getEditTextView().getText().toString());
            // An empty or unparsable amount that yields 0 becomes 1 serving, so the divisions
            // below never divide by zero.
            if (quantity == 0.0f)
                quantity = 1.0f;

            // Only the first serving entry is read.
            FoodServing serving = foodDetails.getFoodServings().get(0);

            String u = getString(R.string.gramsSuffix);

            StringBuilder sb = new StringBuilder();

            String name = foodDetails.food.name;
            if (name != null && !name.isEmpty()) {

                sb.append("<font color=\"" + UiHelper.getHexColor(this, R.color.colorAccent) + "\">");
                sb.append("<b>");
                sb.append(getString(R.string.agc_suggestions));
                sb.append("</b><br/>");

                // Each non-blank line of the name is HTML-escaped and listed as a bullet, so
                // markup in the name shows as text.
                String[] lines = name.split("\\n");
                for (String line : lines) {
                    if (!line.trim().isEmpty()) {
                        sb.append(" - ");
                        sb.append(TextUtils.htmlEncode(line));
                        sb.append("<br/>");
                    }
                }

                sb.append("</font><br/><br/>");
            }

            sb.append("<b>");
            sb.append(getString(R.string.servings));
            sb.append("</b>:&nbsp;");
            sb.append(AppUtils.formatTrimmed(quantity, 1));
            sb.append("<br/><br/><b>");

            sb.append(getString(R.string.nutritional_information));
            sb.append("</b><br/>");

            // Energy is shown in kcal and the rest in grams. Cholesterol and sodium use 3
            // decimals; the others use trimmed 1-decimal formatting.
            formatNutrientLine(sb, 0, getString(R.string.energy), toPerServing(serving.calories), getString(R.string.kcal), -1);
            formatNutrientLine(sb, 0, getString(R.string.macro_protein), toPerServing(serving.protein), u, -1);
            formatNutrientLine(sb, 0, getString(R.string.total_fat), toPerServing(serving.total_fat), u, -1);
            formatNutrientLine(sb, 4, getString(R.string.trans_fat), toPerServing(serving.trans_fat), u, -1);
            formatNutrientLine(sb, 4, getString(R.string.saturated_fat), toPerServing(serving.saturated_fat), u, -1);
            formatNutrientLine(sb, 0, getString(R.string.total_carbs), toPerServing(serving.total_carbs), u, -1);
            formatNutrientLine(sb, 4, getString(R.string.fiber), toPerServing(serving.fiber), u, -1);
            formatNutrientLine(sb, 4, getString(R.string.sugars), toPerServing(serving.sugars), u, -1);
            formatNutrientLine(sb, 0, getString(R.string.cholesterol), toPerServing(serving.cholesterol), u, 3);
            formatNutrientLine(sb, 0, getString(R.string.sodium), toPerServing(serving.sodium), u, 3);
            formatNutrientLine(sb, 0, getString(R.string.alcohol), toPerServing(serving.alcohol), u, -1);

            text = sb.toString();
            resultView.setText(UiHelper.toSpanned(text));
        }

        // Runs even when foodDetails is null, so the previous result text stays visible.
        progressView.setVisibility(View.INVISIBLE);
        resultView.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.button_done));
    }

    /**
     * Divides by quantity, e.g. 300 kcal with quantity 2 gives 150. Zero or negative values become
     * -1, which formatNutrientLine prints as "-".
     */
    public final float toPerServing(final float value) {
        return value > 0 ? (value / quantity) : -1;
    }

    /**
     * Appends one bold "name: value unit" row. spaces adds that many non-breaking spaces as an
     * indent (4 for sub-rows). Precision -1 picks formatTrimmed with 1 decimal; any other value
     * goes to formatFloat. A value of 0 or less prints "-" with no unit.
     */
    public static void formatNutrientLine(StringBuilder sb, int spaces, String name, float value, String unit, int precision) {
        String s = precision == -1 ? AppUtils.formatTrimmed(value, 1) : AppUtils.formatFloat(value, true, precision);

        for (int i = 0; i < spaces; i++)
            sb.append("&nbsp;");

        sb.append("<b>");
        sb.append(" - ");
        sb.append(name);
        sb.append("</b>:&nbsp;");
        sb.append(value > 0 ? s : "-");
        sb.append("&nbsp;");
        sb.append(value > 0 ? unit : "");
        sb.append("<br/>");
    }
}
