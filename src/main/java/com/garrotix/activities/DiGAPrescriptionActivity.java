/*
 * Lets the user enter or scan a prescription code and submit it. The "update_code" and
 * "force_update_code" extras set the mode. With neither set, the code is new, the skip link shows
 * and the action link reads as submit; otherwise it reads as update, and the forced case also
 * shows a change-code note. DiGAPrescriptionClickListener codes 0 to 5 handle scan, help, cancel,
 * taps on the root, skip and the action link. submitPrescription runs a SubmitPrescriptionTask
 * behind a progress dialog.
 */
package com.garrotix.activities;

import app.ui2.UiHelper;
import app.ui2.PermissionUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotix.R;

import app.insulin.PreferenceHelper;

import app.compat.ActionRunnable;
import com.garrotix.activities.BaseActivity;
import app.listeners.DiGAPrescriptionClickListener;
import app.listeners.PrescriptionCallback;
import prescription.SubmitPrescriptionTask;

public class DiGAPrescriptionActivity extends BaseActivity {

    public static final int defaultFlag = 0;
    public boolean isNewCode;
    public boolean updateCode;
    public boolean forceUpdateCode;

    public View contentView;
    public EditText codeEditText;
    public View scanButton;
    public View cancelButton;
    public View rootView;

    public TextView skipLink;
    public View helpButton;
    public TextView actionLink;

    /**
     * Reads the current text of the code field and passes it, along with force and an intent for
     * EditProfileActivity, to SubmitPrescriptionTask. UiHelper.showProgressTask runs that task
     * with the submit message and the title.
     */
    public final void submitPrescription(boolean force) {
        Intent instructions = new Intent(this, EditProfileActivity.class);
        String pendingCode = codeEditText.getText().toString();
        String message = getString(R.string.process_submit_prescription);
        String title = getString(R.string.app_settings_do);
        SubmitPrescriptionTask task = new SubmitPrescriptionTask(this, pendingCode, force, instructions);
        UiHelper.showProgressTask(this, task, message, title);
    }

    @Override
    public final String getScreenName() {
        return "DiGAPrescriptionActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_settings_submit_prescription_code_title));

        setContentView(R.layout.diga_prescription_layout);

        Intent intent = getIntent();
        // Without an intent, both flags stay false and the screen is in new-code mode.
        if (intent != null) {
            updateCode = getIntent().getBooleanExtra("update_code", false);
            forceUpdateCode = getIntent().getBooleanExtra("force_update_code", false);
        }
        // Example: update_code true with force_update_code false gives isNewCode false, so the
        // skip link is hidden and the action link shows the update text.
        isNewCode = (!updateCode && !forceUpdateCode);

        contentView = findViewById(R.id.prescriptionContent);

        codeEditText = findViewById(R.id.prescriptionCodeText);
        View changeCodeText = findViewById(R.id.prescriptionCodeTextChange);
        changeCodeText.setVisibility(forceUpdateCode ? View.VISIBLE : View.GONE);

        scanButton = findViewById(R.id.prescriptionButtonScan);
        scanButton.setOnClickListener(new DiGAPrescriptionClickListener(this, 0));
        helpButton = findViewById(R.id.prescriptionButtonHelp);
        helpButton.setOnClickListener(new DiGAPrescriptionClickListener(this, 1));

        cancelButton = findViewById(R.id.prescriptionButtonCancel);
        cancelButton.setOnClickListener(new DiGAPrescriptionClickListener(this, 2));

        rootView = findViewById(R.id.prescriptionRoot);
        // The root view also gets a listener, code 3, so taps outside the controls are handled
        // too.
        rootView.setOnClickListener(new DiGAPrescriptionClickListener(this, 3));

        skipLink = findViewById(R.id.prescriptionSkipLink);
        skipLink.setVisibility(isNewCode ? View.VISIBLE : View.GONE);
        skipLink.setOnClickListener(new DiGAPrescriptionClickListener(this, 4));
        actionLink = findViewById(R.id.prescriptionActionLink);
        int linkResId = (isNewCode ? R.string.prescription_submit : R.string.app_settings_update_prescription_code);
        actionLink.setText(linkResId);
        actionLink.setOnClickListener(new DiGAPrescriptionClickListener(this, 5));

        UiHelper.applyTextScale(contentView, PreferenceHelper.getFontScale());
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(requestCode, permissions, result);
        // Only request code 66 is handled. The permission results are stored, then two csv exports
        // start with the same timestamp, one passing false and one passing true.
        if (requestCode == 66) {
            PermissionUtils.saveRequestResults(this, permissions, result);
            long ts = System.currentTimeMillis();
            ManageDataActivity.startExport(this, "csv", false, ts);
            ManageDataActivity.startExport(this, "csv", true, ts);
        }
    }

    public final void showConfirmDialog() {
        // The confirmation text is converted to HTML markup and then to a Spanned, so its
        // formatting shows in the dialog.
        Spanned message = UiHelper.toSpanned(UiHelper.toHtmlMarkup(getString(R.string.prescription_confirmation_message)));
        String okBtn = getString(R.string.ok_yes);
        String cancelBtn = getString(R.string.cancel);
        String hintText = getString(R.string.prescription_code_text_hint);
        PrescriptionCallback callback = new PrescriptionCallback(this, 1);
        // The input dialog starts empty with the code hint, and PrescriptionCallback with code 1
        // receives its result.
        UiHelper.showInputDialog(this, callback, "", hintText, okBtn, cancelBtn, null, -1, message);
    }

    public final void scheduleRefresh() {
        // Posts ActionRunnable code 14 to the main thread, so this can be called from any thread
        // while the work still touches views safely.
        runOnUiThread(new ActionRunnable(this, 14));
    }
}
