/*
 * Lists clinicians whose loading is handed to background work. onCreate looks up the list
 * container, the loading view and the empty view, and wires cancel (0) and search (1) through
 * CliniciansListClickListener. onResume hides the loading view and starts an ActionRunner for this
 * activity through UiHelper.runInBackground, together with emptyView.
 */
package com.garrotix.activities;

import app.billing.tasks.ActionRunner;

import app.ui2.UiHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.garrotix.R;

import app.insulin.PreferenceHelper;

import com.garrotix.activities.BaseActivity;
import app.listeners.CliniciansListClickListener;

public class CliniciansListActivity extends BaseActivity {

    public View rootView;
    public LinearLayout listContainer;
    public View loadingView;
    public View emptyView;
    public View searchButton;

    @Override
    public final String getScreenName() {
        return "CliniciansListActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.clinician_title));
        setContentLayout(R.layout.clinicians_list_layout);

        rootView = findViewById(R.id.cliniciansListRoot);
        UiHelper.setHorizontalPadding(this, rootView);

        listContainer = findViewById(R.id.cliniciansListListContainer);
        loadingView = findViewById(R.id.cliniciansLoading);
        emptyView = findViewById(R.id.cliniciansListEmpty);
        findViewById(R.id.cliniciansListCancel).setOnClickListener(new CliniciansListClickListener(this, 0));
        searchButton = findViewById(R.id.cliniciansListRowSearch);
        searchButton.setOnClickListener(new CliniciansListClickListener(this, 1));

        UiHelper.applyTextScale(rootView, PreferenceHelper.getFontScale());
    }

    @Override
    public final void onResume() {
        super.onResume();

        // INVISIBLE rather than GONE keeps the loading view's space in the layout.
        loadingView.setVisibility(View.INVISIBLE);
        // Runs on each resume, so every return to the screen starts the work again.
        UiHelper.runInBackground(this, emptyView, new ActionRunner(this));
    }
}
