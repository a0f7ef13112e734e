/*
 * Compound view that lets the user create a new predictor, link an existing one by ID, toggle it
 * on or off, or unlink it. initViews inflates the layout and wires every button. The create and
 * set-existing paths hand their results to PredictorCreationCallback and ExistingIdCallback, which
 * write back through savePredictorId, setPredictionIDText and the listener field. refreshState
 * rereads stored preferences to choose which buttons and ID panel are shown, so it runs after
 * anything that changes them. The owner calls setButtonsListener first, because the enable click
 * calls the listener directly.
 */
package com.garrotix.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrotix.R;
import app.database.EntryStore;
import app.ui2.UiHelper;
import com.garrotix.db.suggestic.CancelPredictorListener;
import com.garrotix.db.suggestic.CreatePredictorTask;
import com.garrotix.db.suggestic.ShowProgressRunnable;
import com.garrotix.db.suggestic.SuggesticPredictor;
import android.preference.PreferenceManager;

public class SuggesticSetupView extends FrameLayout
{
    View newButton;
    View setExistingButton;
    private TextView enableButton;
    private TextView unlinkButton;
    /**
     * Package-private so PredictorCreationCallback can post its ID update through this view.
     */
    TextView predictorIdText;
    private View predictorIdPanel;
    /**
     * Last ID read by refreshState. It prefills the set-existing dialog, which starts empty when
     * this is null.
     */
    String predictorId;

    /**
     * Receives create, set-existing and toggle events, and stays null until setButtonsListener is
     * called.
     */
    SetupListener listener = null;

    public void setButtonsListener(SetupListener listener) {
        this.listener = listener;
    }

    public SuggesticSetupView(Context context) {
            super(context);
            initViews();
        }

    public SuggesticSetupView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initViews();
        }

    public SuggesticSetupView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initViews();
        }

    @TargetApi(21)
    public SuggesticSetupView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            initViews();
        }

    /**
     * The layout is inflated with no parent and then added as this FrameLayout's child, so layout_
     * attributes on the inflated root are not applied.
     */
    private void initViews()
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.suggestic_setup_view, null);
        addView(v);

        newButton       = v.findViewById(R.id.suggestic_button_new);
        setExistingButton    = v.findViewById(R.id.suggestic_button_set_existing);
        enableButton    = (TextView)v.findViewById(R.id.suggestic_button_enable);
        unlinkButton    = (TextView)v.findViewById(R.id.suggestic_button_unlink);
        predictorIdText = (TextView)v.findViewById(R.id.suggestic_predictor_id_text);
        predictorIdPanel= v.findViewById(R.id.suggestic_predictor_id_panel);

        newButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EntryStore dm = EntryStore.getInstance(getContext());
                SuggesticPredictor suggesticService = new SuggesticPredictor(getContext());

                // define callback for when the valid Predictor is created
                SuggesticPredictor.PredictorCallback predictorCallback =
                        new PredictorCreationCallback(SuggesticSetupView.this);

                // define progress dialog to show while creating predictor
                ProgressDialog progressDialog = new ProgressDialog(suggesticService.context);
                progressDialog.setTitle       (R.string.progress_data_load_title);
                progressDialog.setMessage     (suggesticService.context.getString(R.string.progress_data_load_message));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Back press and outside touches cannot dismiss the dialog; the user stops
                // creation through the negative button wired to CancelPredictorListener.
                progressDialog.setCancelable  (false);
                // A maximum of 100 treats progress as a percentage.
                progressDialog.setMax(100);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, suggesticService.context.getString(R.string.button_cancel),
                        new CancelPredictorListener(suggesticService));

                // show the dialog on the main thread
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Showing the dialog is posted to the main looper while the task starts right
                // away, so the task may begin before the dialog is visible.
                mainHandler.post(new ShowProgressRunnable(suggesticService, progressDialog));

                // create predictor in background process, passing existing dialog to it
                CreatePredictorTask createTask = new CreatePredictorTask(suggesticService, dm, predictorCallback, progressDialog);
                // The task gets the entry store, the callback and the dialog, and its outcome
                // reaches PredictorCreationCallback.
                createTask.execute();
            }
        });

        setExistingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is prefilled with the last ID read by refreshState, or an empty
                // string. Input is limited to numbers, and OK goes to ExistingIdCallback.
                UiHelper.showInputDialog(getContext(), new ExistingIdCallback (SuggesticSetupView.this),
                        (predictorId != null) ? predictorId : "",
                        getContext().getString(R.string.suggestic_create_existing_predictor),
                        null, null, null, InputType.TYPE_CLASS_NUMBER, null);
            }
        });

        enableButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SuggesticPredictor predictorHelper = new SuggesticPredictor(getContext());

                // readjust local settings
                predictorHelper.setEnabled(!predictorHelper.isEnabled());
                // The label names the action the next click performs: disable while enabled,
                // enable while disabled.
                enableButton.setText(predictorHelper.isEnabled()
                        ? getContext().getString(R.string.suggestic_disable_predictor)
                        : getContext().getString(R.string.suggestic_enable_predictor));

                // notify owner about state change
                listener.onPredictorToggled();
            }
        });

        // Unlinking clears the use flag in the default preferences, then the stored predictor ID,
        // accuracy and status, then the stored prediction window, each with a synchronous commit.
        unlinkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SuggesticPredictor predictorHelper = new SuggesticPredictor(getContext());

                // remove settings
                PreferenceManager.getDefaultSharedPreferences(predictorHelper.context).edit()
                        .remove("pref_use_suggestic")
                        .commit();

                // remove stored predictor
                predictorHelper.context.getSharedPreferences("SUGGESTIC_PREFS", Context.MODE_PRIVATE).edit()
                        .remove("SUGGESTIC_PREF_PREDICTOR_ID")
                        .remove("SUGGESTIC_PREF_ACCURACY")
                        .remove("SUGGESTIC_PREF_STATUS")
                        .commit();
                predictorHelper.predictorStatus = null;

                // remove stored prediction
                predictorHelper.context.getSharedPreferences("SUGGESTIC_PREFS", Context.MODE_PRIVATE).edit()
                        .remove("SUGGESTIC_PREF_PREDICTION_START_TIME")
                        .remove("SUGGESTIC_PREF_PREDICTION_END_TIME")
                        .remove("SUGGESTIC_PREF_PREDICTION_MIN_GLUCOSE")
                        .remove("SUGGESTIC_PREF_PREDICTION_MAX_GLUCOSE")
                        .remove("SUGGESTIC_PREF_PREDICTION_ORIGINAL_RESPONSE")
                        .commit();
                predictorHelper.predictorId = null;

                // refreshState swaps the buttons back to new and set-existing if the helper no
                // longer reports a predictor.
                refreshState();
            }
        });

        // Both links open an external viewer through ACTION_VIEW, started from the view's context.
        v.findViewById(R.id.suggestic_info_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://suggestic.com"));
                getContext().startActivity(browserIntent);
            }
        });

        v.findViewById(R.id.suggestic_terms_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://suggestic.com/terms/"));
                getContext().startActivity(browserIntent);
            }
        });
    }

    /**
     * Called from the host's onResume and after unlinking, so the buttons and ID panel follow
     * stored state.
     */
    public final void refreshState()
    {
        SuggesticPredictor predictorHelper = new SuggesticPredictor(getContext());

        // The setup preference wins, and the helper's predictorId is the fallback when that key is
        // absent. For example, a stored "123" is shown even if the helper has another ID, and null
        // on both sides hides the ID panel.
        predictorId = getContext().getSharedPreferences("SUGGESTIC_SETUP_PREFS", Context.MODE_PRIVATE)
                .getString("SUGGESTIC_SETUP_PREF_PREDICTOR_ID", new SuggesticPredictor(getContext()).predictorId);

        if (predictorId != null) {
            setPredictionIDText(predictorId);
        } else {
            // Hidden here; only setPredictionIDText makes the panel visible again.
            predictorIdPanel.setVisibility(GONE);
        }

        // Update status text
        enableButton.setText((predictorHelper.isEnabled()
                ? getContext().getString(R.string.suggestic_disable_predictor)
                : getContext().getString(R.string.suggestic_enable_predictor)));

        // Show buttons depending on setup state
        if (predictorHelper.hasPredictor()) {
            // With a predictor, only enable and unlink are offered; without one, only new and
            // set-existing, so the two pairs never show together.
            newButton.setVisibility(GONE);
            setExistingButton.setVisibility(GONE);
            enableButton.setVisibility(VISIBLE);
            unlinkButton.setVisibility(VISIBLE);
        } else {
            newButton.setVisibility(VISIBLE);
            setExistingButton.setVisibility(VISIBLE);
            enableButton.setVisibility(GONE);
            unlinkButton.setVisibility(GONE);
        }
    }

    /**
     * Wraps the ID in a small-text HTML span through UiHelper.toSpanned and reveals the panel.
     * PredictorCreationCallback calls it from a post on the ID text view.
     */
    void setPredictionIDText(String value) {
        predictorIdText.setText(UiHelper.toSpanned("<small>" + value + "</small>"));
        predictorIdPanel.setVisibility(VISIBLE);
    }

    /**
     * commit writes synchronously, so a refreshState that follows reads the new value.
     */
    final void savePredictorId(String value) {
        getContext().getSharedPreferences("SUGGESTIC_SETUP_PREFS", Context.MODE_PRIVATE).edit()
                .putString("SUGGESTIC_SETUP_PREF_PREDICTOR_ID", value)
                .commit();
    }

    /**
     * Implemented by the hosting activity, and each method ends one setup path.
     */
    public interface SetupListener {
        void onPredictorCreated (SuggesticPredictor predictor);
        void onExistingPredictorSet ();
        void onPredictorToggled ();
    }
}
