/*
 * Form for creating a sub account. onCreate wires save (0) and cancel (1) through
 * CreateSubAccountClickListener and looks up the username, name, email and phone fields. The
 * target sub user id comes from the "sub_user_id" extra. onNewIntent replaces the intent and reads
 * that id again, so an instance that is reused works on the newest id.
 */
package com.garrotix.activities;

import app.ui2.UiHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotix.R;

import app.insulin.PreferenceHelper;

import com.garrotix.activities.BaseActivity;
import app.listeners.CreateSubAccountClickListener;

public class CreateSubAccountActivity extends BaseActivity {

    public View leftPanel;
    public View rightPanel;

    public EditText usernameEditText;
    public EditText firstNameEditText;
    public EditText lastNameEditText;
    public EditText emailEditText;
    public EditText phoneEditText;

    /**
     * Starts at defaultUserId, 0, and is overwritten in onCreate and onNewIntent. Bundle.getInt
     * returns 0 when the key is absent.
     */
    public int subUserId = defaultUserId;
    public static final int defaultUserId = 0;

    public TextView saveButton;
    public View cancelButton;

    @Override
    public final String getScreenName() {
        return "CreateSubAcctActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.subaccount_create_title));
        setContentLayout(R.layout.create_subaccount_layout);

        leftPanel = findViewById(R.id.subAcctCreateLeftPanel);
        rightPanel = findViewById(R.id.subAcctCreateRightPanel);
        // The left and right panels are fitted separately.
        fitContentInMiddle(leftPanel);
        fitContentInMiddle(rightPanel);

        saveButton = findViewById(R.id.subAcctCreateSaveButton);
        saveButton.setText(getString(R.string.go_save));
        saveButton.setOnClickListener(new CreateSubAccountClickListener(this, 0));
        cancelButton = findViewById(R.id.subAcctCreateCancelButton);
        cancelButton.setOnClickListener(new CreateSubAccountClickListener(this, 1));

        usernameEditText = findViewById(R.id.subAcctCreateUsername);
        firstNameEditText = findViewById(R.id.subAcctCreateFirstName);
        lastNameEditText = findViewById(R.id.subAcctCreateLastName);
        emailEditText = findViewById(R.id.subAcctCreateEmail);
        phoneEditText = findViewById(R.id.subAcctCreatePhone);

        subUserId = getIntent().getExtras().getInt("sub_user_id");
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // started the activity.
        setIntent(intent);

        subUserId = intent.getExtras().getInt("sub_user_id");
    }

    @Override
    public final void onResume() {
        // The account menu item is selected before super.onResume runs.
        selectMenuItem(R.id.account);

        super.onResume();

        // Only the left panel gets the font scale.
        UiHelper.applyTextScale(leftPanel, PreferenceHelper.getFontScale());
    }
}
