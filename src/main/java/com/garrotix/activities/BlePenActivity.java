package com.garrotix.activities;

import app.ui.DismissListener;
import app.listeners.BlePenDialogListener;
import app.insulin.PreferenceHelper;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import androidx.core.content.ContextCompat;

import android.app.AlertDialog;
import android.os.Bundle;

import com.garrotix.activities.BaseActivity;

import com.garrotix.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BlePenActivity extends BaseActivity
{
    public String injectionMessage;
    public long entryId;
    private AlertDialog dialog;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // initialize preference helper
        PreferenceHelper.initialize(this, true);

        // set language
        UiHelper.applyLanguage(this, "InjectionPendingActivity");

        // extract bundle parameters
        Bundle extras = this.getIntent().getExtras();
        // A missing extra gives -1, but a missing bundle gives 0.
        this.entryId = (extras == null)? 0 : extras.getLong("INJECTION_PENDING_ENTRY_ID", -1L);
        int type = (extras == null)? 0 : extras.getInt("INJECTION_PENDING_TYPE", 0);
        // A missing time gives 0, which is formatted as the start of the epoch.
        long time = (extras == null)? 0 : extras.getLong("INJECTION_PENDING_TIME", 0);
        float units = (extras == null)? 0.0f : extras.getFloat("INJECTION_PENDING_UNITS", 0.0f);

        setContentView(R.layout.activity_ble_injection_pending);

        // prepare message
        DateFormat format = new SimpleDateFormat(PreferenceHelper.getTimeFormatPattern(this));
        String unit = this.getString(R.string.label_units_insulin);
        // Type 0 gets the meter warning. Any other type gets the insulin warning.
        int message = (type == 0)? R.string.ble_injection_warn_meter : R.string.ble_injection_warn_insulin;
        // The values are bolded and parsed as HTML. &nbsp; keeps the number and its unit on one
        // line. Units are formatted with 1 fraction digit.
        this.injectionMessage = this.getString(message, "<b>" + format.format(new Date(time)) + "</b>", "<b>" + AppUtils.formatTrimmed(units, 1) + "&nbsp;" + unit + "</b>");
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // The dialog is built in onResume; it is shown again only if it is no longer showing.
        if (this.dialog != null && this.dialog.isShowing())
        {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_bluetooth_black_24dp);

        builder.setTitle(this.getString(R.string.general_error));
        builder.setMessage(UiHelper.toSpanned(this.injectionMessage));

        builder.setPositiveButton(this.getString(R.string.ok), new BlePenDialogListener(this, 0));
        builder.setNeutralButton(this.getString(R.string.button_remove_entry), new BlePenDialogListener(this, 1));

        // show dialog
        ContextCompat.getColor(this, R.color.negative);
        this.dialog = builder.show();

        // automatically end the activity when alert dialog is dismissed
        dialog.setOnDismissListener(new DismissListener(this, 3));
    }
}
